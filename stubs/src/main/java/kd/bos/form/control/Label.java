/*
 * Host stand-in: a label; its text is shown to the user (recorded when it changes).
 */
package kd.bos.form.control;

import kd.bos.stub.Screen;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        if (java.util.Objects.equals(text, this.text)) {
            return;
        }
        this.text = text;
        Screen.log("[" + view.getFormId() + "] " + key + " text: " + text);
    }

    public String getText() {
        return text;
    }
}
