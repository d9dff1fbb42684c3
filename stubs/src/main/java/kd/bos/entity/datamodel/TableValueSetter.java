/*
 * Host stand-in: rows of values to add to an entry at once; basedata cells are pks.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            this.fields.add(f);
        }
    }

    /** Adds a column with its values, one per row. */
    public void addField(String field, Object... values) {
        int col = fields.size();
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new Object[0]);
            }
            Object[] r = java.util.Arrays.copyOf(rows.get(i), Math.max(rows.get(i).length, col + 1));
            r[col] = values[i];
            rows.set(i, r);
        }
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
