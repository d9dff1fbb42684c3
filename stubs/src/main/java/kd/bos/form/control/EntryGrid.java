/*
 * Host stand-in: the grid of an entry.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.stub.Screen;

public class EntryGrid extends AbstractGrid {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return state.getSelectedRows();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addRowClickListener(RowClickEventListener l) {
        rowClickListeners.add(l);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /**
     * Here this only logs the change; the platform grid applies the property to the column it
     * shows.
     */
    public void setColumnProperty(String column, String property, Object value) {
        Screen.log("[" + view.getFormId() + "] " + key + "." + column + " " + property + "=" + value);
    }
}
