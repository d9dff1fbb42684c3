/*
 * Host stand-in: a code editor; its text is shown to the user.
 */
package kd.bos.form.control;

import kd.bos.stub.Screen;

public class CodeEdit extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
        Screen.log("[" + view.getFormId() + "] " + key + " text: " + text);
    }

    public String getText() {
        return text;
    }
}
