/*
 * Host stand-in: rows were added to an entry.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {

    private final IDataEntityProperty entryProp;
    private final RowDataEntity[] rows;

    public AfterAddRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rows) {
        this.entryProp = entryProp;
        this.rows = rows;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rows;
    }
}
