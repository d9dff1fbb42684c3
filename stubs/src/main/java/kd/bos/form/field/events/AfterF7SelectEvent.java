/*
 * Host stand-in: a lookup's pick was written to the field.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRowCollection rows;
    private final int currentRowIndex;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows, int currentRowIndex) {
        super(source);
        this.rows = rows;
        this.currentRowIndex = currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }
}
