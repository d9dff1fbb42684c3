/*
 * Host stand-in: the selected rows of a list or a lookup, in pick order.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Object[] out = new Object[size()];
        for (int i = 0; i < size(); i++) {
            out[i] = get(i).getPrimaryKeyValue();
        }
        return out;
    }
}
