/*
 * Host stand-in: a tab control; selecting a tab reaches its listeners.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String current;

    public void addTabSelectListener(TabSelectListener l) {
        listeners.add(l);
    }

    public void activeTab(String tabKey) {
        current = tabKey;
    }

    public String getCurrentTab() {
        return current;
    }

    /** The user selects a tab. */
    public void select(String tabKey) {
        current = tabKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
