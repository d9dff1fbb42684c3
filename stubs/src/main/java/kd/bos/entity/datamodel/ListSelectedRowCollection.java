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

    /**
     * The rows a list returns, from the runner's JSON: a pk, or {"pk":..,"entry":..} for an
     * entry row; other data is returned as it is.
     */
    public static Object of(Object data) {
        if (!(data instanceof java.util.List)) {
            return data;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object o : (java.util.List<?>) data) {
            if (o instanceof java.util.Map) {
                java.util.Map<?, ?> m = (java.util.Map<?, ?>) o;
                ListSelectedRow row = new ListSelectedRow(m.get("pk"));
                row.setEntryPrimaryKeyValue(m.get("entry"));
                rows.add(row);
            } else {
                rows.add(new ListSelectedRow(o));
            }
        }
        return rows;
    }
}
