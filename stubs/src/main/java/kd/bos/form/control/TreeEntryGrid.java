/*
 * Host stand-in: the grid of a tree entry (rows linked by pid). Its entry data are the model's
 * rows of the entry; expanding a row only changes what is shown.
 */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class TreeEntryGrid extends EntryGrid {

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void expand(int row) {
        // every row is shown here
    }
}
