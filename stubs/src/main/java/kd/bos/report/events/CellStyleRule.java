/*
 * Host stand-in for kd.bos.report.events.CellStyleRule: a style the report list gives the cells of
 * a column in the rows that meet a condition.
 */
package kd.bos.report.events;

public class CellStyleRule {

    private String fieldKey;
    private String foreColor;
    private int degree;
    private String condition;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
