/*
 * Host stand-in: the list of a report form; its rows come from the last search.
 */
package kd.bos.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.AbstractGrid;
import kd.bos.stub.FormView;

public class ReportList extends AbstractGrid {

    public List<AbstractReportColumn> getColumns() {
        return ((FormView) view).getReport().getColumns();
    }

    public ReportModel getReportModel() {
        return new ReportModel();
    }

    public void refresh() {
        ((FormView) view).getReport().search();
    }

    /** The rows of the report list. */
    public class ReportModel {

        public DynamicObject getRowData(int row) {
            return ((FormView) view).getReport().getRows().get(row);
        }

        public int getRowCount() {
            return ((FormView) view).getReport().getRows().size();
        }
    }
}
