/*
 * Host stand-in for kd.bos.algo.DataSetBuilder: collects rows for a RowMeta. Values go by
 * position (padded with null or cut to the field count). build() gives a DataSet of the rows
 * appended so far; the builder keeps them and may go on.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public synchronized DataSetBuilder append(Object[] values) {
        rows.add(Arrays.copyOf(values, meta.getFieldCount()));
        return this;
    }

    public DataSetBuilder append(Row row) {
        return append(row.values());
    }

    public synchronized DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
