/*
 * Host stand-in: the filter panel of a report form; search() runs the report's query.
 */
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.stub.FormView;

public class ReportFilter extends Control {

    public void search() {
        ((FormView) view).getReport().search();
    }

    public void setCollapse(boolean collapse) {
    }
}
