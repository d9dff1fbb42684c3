/*
 * Host stand-in: listens to clicks on buttons and fields' buttons.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent e) {
    }

    default void click(EventObject e) {
    }
}
