/*
 * Host stand-in: listens to tab selection.
 */
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent e);
}
