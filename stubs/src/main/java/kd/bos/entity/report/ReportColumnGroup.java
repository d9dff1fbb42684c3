/*
 * Host stand-in: a group of report columns.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportColumnGroup extends AbstractReportColumn {

    private String fieldKey;
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    @Override
    public Map<String, Object> createColumn() {
        Map<String, Object> m = super.createColumn();
        m.put("dataIndex", fieldKey);
        return m;
    }
}
