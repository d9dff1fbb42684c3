/*
 * Host stand-in: listens to toolbar item clicks.
 */
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent e) {
    }
}
