/*
 * Shared helpers for the dynamic BOM list reports. They pick the columns to hide by matching each
 * column's dataIndex against fixed name sets for B-type and C-type BOMs. They also open one
 * pdm_mftbom record in view mode in a new main tab, and pass a report dataset through an optional
 * IBomReportFilterServiceSdk extension. The filter method checks for an implementation before
 * building the plugin proxy, and it falls back to the unchanged dataset.
 */
package kd.mmc.pdm.formplugin.mftbom.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.mmc.pdm.IBomReportFilterServiceSdk;

/**
 * 动态物料BOM序时簿帮助类
 */
public class reporthelper {

    private static final Log logger = LogFactory.getLog(reporthelper.class);

    /**
     * 过滤隐藏列
     *
     * @param columns  列
     * @param fieldlst 隐藏列
     * @return 隐藏列集合
     */
    public static List<AbstractReportColumn> getHideColumns(List<AbstractReportColumn> columns, Set<String> fieldlst) {
        //需隐藏的列
        List<AbstractReportColumn> hideCol = new ArrayList<>(columns.size());
        // An empty name set gives an empty list without building any column.
        if (!fieldlst.isEmpty()) {
            for (int i = 0; i < columns.size(); i++) {
                AbstractReportColumn reportCol = columns.get(i);
                // createColumn() is called on every column just to read its dataIndex key, which
                // is matched against the names.
                String dataIndex = (String) reportCol.createColumn().get("dataIndex");
                if (fieldlst.contains(dataIndex)) {
                    hideCol.add(reportCol);
                }
            }
        }
        return hideCol;
    }

    /**
     * 默认隐藏的列-C类性BOM
     *
     * @return 隐藏列集合
     */
    public static Set<String> getCtypeHideColName() {
        // A new mutable set is built on each call, so callers can add to or remove from it without
        // changing later results.
        Set<String> hideColName = new HashSet<>(12);
        hideColName.add("entrymaterialid");
        hideColName.add("entrymaterialname");
        hideColName.add("featuretype");
        hideColName.add("featuretypename");
        hideColName.add("entryqtynumerator");
        hideColName.add("entryqtydenominator");
        hideColName.add("bomlevel");
        hideColName.add("level");
        hideColName.add("unit");
        hideColName.add("number");
        hideColName.add("outputratio");
        return hideColName;
    }


    /**
     * 默认隐藏的列-B类性BOM
     *
     * @return 隐藏列集合
     */
    public static Set<String> getBtypeHideColName() {
        // This set is also rebuilt on every call. It shares number, level, bomlevel and the
        // quantity numerator and denominator with the C-type set.
        Set<String> hideColName = new HashSet<>(12);
        hideColName.add("number");
        hideColName.add("level");
        hideColName.add("bomlevel");
        hideColName.add("basedatapropfield");
        hideColName.add("entryqtynumerator");
        hideColName.add("entryqtydenominator");
        hideColName.add("materialid");
        hideColName.add("materialname");
        hideColName.add("varmaterialid");
        hideColName.add("entryvarmaterialid");
        return hideColName;
    }

    /**
     * 显示BOM信息
     *
     * @param view  动态BOM序时簿
     * @param bomid 动态BOM Pk
     */
    public static void showBom(IFormView view, long bomid) {
        // The BOM is looked up by id first. If no record exists, nothing is opened and no message
        // is shown.
        DynamicObject bomobj =
                QueryServiceHelper.queryOne("pdm_mftbom",
                        "id",
                        new QFilter[]{
                                new QFilter("id", "=", bomid)
                        });
        if (bomobj != null) {
            final BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("pdm_mftbom");
            // The primary key is taken from the queried record, which confirms the BOM still
            // exists before the form opens in view status.
            billShowParameter.setPkId(bomobj.get("id"));
            billShowParameter.setStatus(OperationStatus.VIEW);
            //设置新页签打开
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(billShowParameter);
        }
    }

    /**
     * 自定义插件组件调用封装
     *
     * @return PluginProxy
     */
    public static PluginProxy<IBomReportFilterServiceSdk> genExtPluginProxy() {
        // The implementation comes from IBomReportFilterServiceSdk.get(). It is wrapped together
        // with the extension point name PDM_BOM_REPORTFILTER_EXT.
        final IBomReportFilterServiceSdk extPluginImpl = IBomReportFilterServiceSdk.get();
        //动态BOM序时簿结果集过滤
        return PluginProxy.create(extPluginImpl,
                IBomReportFilterServiceSdk.class,
                "PDM_BOM_REPORTFILTER_EXT",
                null);
    }

    /**
     * 执行动态BOM序时簿过滤条件
     *
     * @param ds         原DS
     * @param param      参数
     * @param reportType 动态BOM报表类型
     * @return 过滤后的DS
     */
    public static DataSet reportFilterServiceExt(DataSet ds, ReportQueryParam param, String reportType) {
        // 获取实现的插件
        if (IBomReportFilterServiceSdk.get() == null) {
            // With no implementation registered, the input dataset is returned untouched and no
            // proxy is created.
            logger.debug("[BomReportFilter] IBomReportFilterServiceSdk not injected, reportType={}, skip ext filter and return original ds", reportType);
            return ds;
        }
        PluginProxy<IBomReportFilterServiceSdk> extPlugin = genExtPluginProxy();
        // The extension receives the dataset, the query parameter and the report type.
        List<DataSet> result = extPlugin.callReplaceIfPresent(plugin -> plugin.bomReportFilter(ds, param, reportType));
        // Only the first returned dataset is used. A null or empty result list means the original
        // dataset is returned.
        return (result != null && !result.isEmpty()) ? result.get(0) : ds;
    }
}
