/*
 * Helpers for reaching other open forms.
 */
package kd.mmc.pdm.common.util;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

public class FormViewUtil {

    private FormViewUtil() {
    }

    /** The open form with this page id, or null. */
    public static IFormView getView(String pageId) {
        if (pageId == null || pageId.isEmpty()) {
            return null;
        }
        return SessionManager.getCurrent().getView(pageId);
    }
}
