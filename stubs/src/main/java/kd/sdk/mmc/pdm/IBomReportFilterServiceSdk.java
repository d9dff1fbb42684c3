/*
 * Stand-in for the SDK's kd.sdk.mmc.pdm.IBomReportFilterServiceSdk: the extension point that may
 * filter a BOM report's data set. No extension is registered here, so get() answers null.
 */
package kd.sdk.mmc.pdm;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

public interface IBomReportFilterServiceSdk {

    static IBomReportFilterServiceSdk get() {
        return null;
    }

    DataSet bomReportFilter(DataSet ds, ReportQueryParam param, String reportType);
}
