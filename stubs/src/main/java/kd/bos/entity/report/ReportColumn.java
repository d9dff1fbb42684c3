/*
 * Host stand-in: a column of a report list: its field key, caption and type.
 */
package kd.bos.entity.report;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_DECIMAL = "decimal";
    public static final String TYPE_BASEDATA = "basedata";

    private String fieldKey;
    private LocaleString caption;
    private String fieldType = TYPE_TEXT;
    private boolean hide;

    public static ReportColumn createSimpleColumn(String fieldKey, String fieldType) {
        ReportColumn c = new ReportColumn();
        c.setFieldKey(fieldKey);
        c.setFieldType(fieldType);
        return c;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption == null ? new LocaleString(fieldKey) : caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    @Override
    public Map<String, Object> createColumn() {
        Map<String, Object> m = super.createColumn();
        m.put("dataIndex", fieldKey);
        return m;
    }
}
