/*
 * Host stand-in: a report cell being packaged: its column (the source), its row, its value, and
 * the merge columns that must not merge this row with the row above.
 */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final DynamicObject rowData;
    private Object formatValue;
    private final List<String> noMergeKey;

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue, List<String> noMergeKey) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
        this.noMergeKey = noMergeKey == null ? new ArrayList<>() : noMergeKey;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    public List<String> getNoMergeKey() {
        return noMergeKey;
    }
}
