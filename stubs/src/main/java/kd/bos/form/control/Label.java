/*
 * Host stand-in: a label; its text is shown to the user (a line each time it changes).
 */
package kd.bos.form.control;

import kd.bos.stub.Screen;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        if (text != null && text.equals(this.text)) {
            return;
        }
        this.text = text;
        Screen.log("[" + view.getFormId() + "] " + key + " text: " + text);
    }

    public String getText() {
        return text;
    }
}
