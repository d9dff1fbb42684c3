/*
 * Host stand-in: the user's session, which knows the forms open in it by page id.
 */
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.stub.FormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : FormView.views().get(pageId);
    }
}
