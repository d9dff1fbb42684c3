/*
 * Stand-in of the sibling module kd.mpscmm.msplan: the base of report query plug-ins with report
 * extensions. query runs doQuery and returns its DataSet (no extensions are registered here);
 * the base doQuery has no rows of its own and returns null.
 */
package kd.mpscmm.msplan.reportext;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

public abstract class ReportExtBaseQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
        return doQuery(param, selectedObj);
    }

    public DataSet doQuery(ReportQueryParam param, Object selectedObj) throws Throwable {
        return null;
    }

    public String getReportEntity(ReportQueryParam param) {
        return null;
    }
}
