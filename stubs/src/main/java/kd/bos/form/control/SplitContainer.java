/*
 * Host stand-in for kd.bos.form.control.SplitContainer: a container split into panels that can
 * be collapsed; what the user sees is logged.
 */
package kd.bos.form.control;

import kd.bos.stub.Screen;

public class SplitContainer extends Control {

    public void hidePanel(SplitDirection direction, boolean hide) {
        Screen.log("[" + key + "] " + direction + " panel " + (hide ? "hidden" : "shown"));
    }

    public void setSubContainerMinWidth(int width) {
    }

    public void setSubContainerMinHeight(int height) {
    }
}
