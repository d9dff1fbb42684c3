/*
 * Host stand-in: the base of report form plug-ins.
 */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    public void initDefaultQueryParam(ReportQueryParam param) {
    }

    public boolean verifyQuery(ReportQueryParam param) {
        return true;
    }

    public void beforeQuery(ReportQueryParam param) {
    }

    public void afterQuery(ReportQueryParam param) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam param) {
    }

    public void formatDisplayFilterField(kd.bos.report.events.FormatShowFilterEvent evt) {
    }

    public void setSortAndFilter(List<kd.bos.report.events.SortAndFilterEvent> allColumns) {
    }

    public void setExcelName(List<String> names) {
    }

    public void setMergeColums(List<String> columns) {
    }

    public void packageData(PackageDataEvent packageDataEvent) {
    }

    public void exportInitialize(ReportExportInitializeEvent event) {
    }

    public void setCellStyleRules(List<kd.bos.report.events.CellStyleRule> cellStyleRules) {
    }
}
