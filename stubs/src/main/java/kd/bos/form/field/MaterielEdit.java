/*
 * Host stand-in: the editor of a material field (a basedata field); it can be made mandatory.
 */
package kd.bos.form.field;

import kd.bos.stub.Screen;

public class MaterielEdit extends BasedataEdit {

    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        Screen.log("[" + view.getFormId() + "] " + key + (mustInput ? " must be entered" : " may stay empty"));
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
