/*
 * Host stand-in: a grid: its selected rows and focus row.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {

    protected final GridState state = new GridState();
    protected final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public GridState getEntryState() {
        return state;
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperLinkListeners.add(l);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public void selectRows(int... rows) {
        state.selected = rows.clone();
        state.focus = rows.length > 0 ? rows[0] : -1;
    }

    public void clearEntryState() {
        state.selected = new int[0];
        state.focus = -1;
    }

    public static class GridState {

        int[] selected = new int[0];
        int focus = -1;

        public int[] getSelectedRows() {
            return selected;
        }

        public int getFocusRow() {
            return focus;
        }
    }
}
