/*
 * Builds the replacement-plan user report: it reads each plan from mpdm_replaceplan with its
 * main-material entries and substitute-material entries, one flat row per combination. doQuery
 * turns the report filter into QFilter conditions and a fixed select list and runs the query.
 * query takes the dataset the base class returns and hands it to transDataSet, which copies the
 * rows into maps and drops repeated rows. It then sets bomuser to "1" on plans referenced by a
 * pdm_mftbomentry row and rebuilds a dataset with the original row layout.
 */
package kd.mmc.pdm.formplugin.mftbom.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.replaceplan.ReplacePlanReportUtils;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

/**
 * 替代计划用户报表查询插件
 * 说明：
 *  查询替代计划的主替代物料及可替代物料明细，
 *  并标记被动态BOM选用的替代计划。
 */
public class ReplacePlanUserReportQueryPlugin extends ReportExtBaseQueryPlugin {
    /**
     * 替代计划
     */
    private static final String MPDM_REPLACEPLAN = "mpdm_replaceplan";
    private static final String PDM_REPLACEPLANREP_SET = "pdm_replaceplanrep_set";
    private static final Log logger = LogFactory.getLog(ReplacePlanUserReportQueryPlugin.class);

    /**
     * The filters from buildQueryQFilter narrow the query together. Sorting by plan number, then
     * main entry id, then substitute entry id keeps all rows of one plan and one main entry next
     * to each other.
     */
    @Override
    public DataSet doQuery(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // The dataset returned by the base call is not used; only the dataset queried below is
        // returned.
        super.doQuery(reportQueryParam, o);
        //过滤条件
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<QFilter> qFilters = buildQueryQFilter(filterInfo);
        String selectItems = this.getSelectItems();
        logger.info("ReplacePlanUserReport: start query dataset。");
        final DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                MPDM_REPLACEPLAN, selectItems, qFilters.toArray(new QFilter[0]),
                "number,mainmaterentry.id,repmaterentry.id");
        logger.info("ReplacePlanUserReport: query dataset end。");
        return dataSet;
    }

    /**
     * 查询并转换结果集，原结果集使用后关闭
     *
     * @param param 查询参数
     * @param o     扩展参数
     * @return 转换后的结果集
     * @throws Throwable
     */
    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        // The base dataset is closed in finally even when the transform throws. transDataSet
        // copies every value into maps before the close runs, so the returned dataset does not
        // read from it.
        DataSet dataSet = super.query(param, o);
        try {
            logger.info("ReplacePlanUserReport: start transform query dataset。");
            DataSet resDataSet = transDataSet(dataSet);
            logger.info("ReplacePlanUserReport: transform query dataset end。");
            return resDataSet;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 处理查询数据
     * @param dataSet ds
     * @return ds
     */
    private DataSet transDataSet(DataSet dataSet) {
        // The same RowMeta is passed to parseToDataSet at the end, so the output keeps the input's
        // columns, including the bomuser column that is set later.
        RowMeta rowMeta = dataSet.getRowMeta();
        final String[] fieldNames = rowMeta.getFieldNames();
        int fieldNameLength = fieldNames.length;
        List<Map<String, Object>> datas = new ArrayList<>(256);
        //过滤某替代计划中，多条，单条的可替代物料相同情况下，需把替代物料信息去除，仅保留一行数据信息
        Set<String> pkDatas = new HashSet<>(128);
        //替代计划集合
        Set<Long> replacePks = new HashSet<>(128);
        //主替代物料逻辑-多条重复去除
        Set<Long> uniqueMainmaterPks = new HashSet<>(128);
        // Field names in this list are the substitute-entry columns that get blanked on a row
        // whose plan and substitute entry pair was already shown.
        List<String> repMaterEntryFields = ReplacePlanReportUtils.getRepmaterentryFields();
        StringBuilder uniqueBuilder = new StringBuilder();
        // Rows are read once, in the sort order from doQuery. Three sets record what has been
        // seen: the plan ids (used later for the BOM lookup), the plan-and-substitute-entry keys,
        // and the main entry ids.
        while (dataSet.hasNext()) {
            Row rowData = dataSet.next();
            long replacePk = rowData.getLong("id");
            replacePks.add(replacePk);
            long mainmaterentryPk = rowData.getLong("mainmaterentryid");
            long repmaterentryPk = rowData.getLong("repmaterentryid");
            // The builder is reused for every row, so it is emptied first. Otherwise the key would
            // keep growing, for example "10-5" followed by "10-6" would become "10-510-6".
            uniqueBuilder.setLength(0);
            uniqueBuilder.append(replacePk).append("-").append(repmaterentryPk);
            String unique = uniqueBuilder.toString();
            // This is true only the first time this plan-and-substitute-entry pair appears. The
            // set is updated here whether the row is kept or skipped.
            boolean uniqueFlag = pkDatas.add(unique);
            //主替代物料仅展示一次，
            if (!uniqueMainmaterPks.add(mainmaterentryPk) && !uniqueFlag) {
                continue;
            }
            Map<String, Object> data = new HashMap<>(fieldNames.length);
            for (int i = 0; i < fieldNameLength; i++) {
                // Columns are copied unchanged when the substitute pair is new, and main-entry and
                // plan columns are always copied. Only the substitute columns of a repeated pair
                // are replaced.
                if (uniqueFlag || !repMaterEntryFields.contains(fieldNames[i])) {
                    data.put(fieldNames[i], rowData.get(fieldNames[i]));
                } else {
                    // The substitute entry id becomes -1 instead of null, so the column still
                    // holds a long value. The other blanked columns become null.
                    if ("repmaterentryid".equals(fieldNames[i])) {
                        data.put(fieldNames[i], -1L);
                    } else {
                        data.put(fieldNames[i], null);
                    }
                }
            }
            datas.add(data);
        }
        //此处补充设置动态BOM选用批量替代计划，设置为‘是’
        this.writeReplacePlanUserInBom(datas, replacePks);
        // bomuser flags are written into the maps before the dataset is rebuilt, because the
        // rebuilt dataset is built from the maps.
        return MMCUtils.parseToDataSet(this, datas, rowMeta);
    }

    /**
     * 填充动态BOM选用【是否选用标识】
     * @param datas 序时簿数据
     * @param replacePks 当前查询替代计划PK
     */
    private void writeReplacePlanUserInBom(List<Map<String, Object>> datas, Set<Long> replacePks) {
        //查询被动态BOM选用的替代计划
        Set<Long> replaceUserFromBom = queryReplacePlanUserFromBom(replacePks);
        // If no BOM entry references any plan, every row keeps the 0 it got from the select list.
        if (replaceUserFromBom == null || replaceUserFromBom.isEmpty()) {
            return;
        }
        for (int i = 0; i < datas.size(); i++) {
            Map<String, Object> dataMap = datas.get(i);
            Object replacePlanPk = dataMap.get("id");
            if (replacePlanPk == null) {
                continue;
            }
            // The id comes straight from the query row. It matches only if it is equal to one of
            // the Long ids in the set. The flag is set on every row of a matching plan.
            if (replaceUserFromBom.contains(replacePlanPk)) {
                //批量替代计划是否被动态BOM选用
                dataMap.put("bomuser", "1");
            }
        }
    }

    /**
     * 查询被动态BOM选用的替代计划
     * @param replacePks 替代计划Pk
     * @return 被动态BOM选用的替代计划PK集合
     */
    private Set<Long> queryReplacePlanUserFromBom(Set<Long> replacePks) {
        // An empty result set is returned without querying when the report has no rows.
        Set<Long> replacePlanUserSet = new HashSet<>();
        if (replacePks.isEmpty()) {
            return replacePlanUserSet;
        }
        // One query covers all plans: it finds pdm_mftbomentry rows whose entryreplaceplan is one
        // of the listed ids. Collecting into a set merges plans that are referenced by many BOM
        // entries.
        QFilter qFilter = new QFilter("entryreplaceplan", "in", replacePks);
        replacePlanUserSet = QueryServiceHelper.query("pdm_mftbomentry",
                    "entryreplaceplan", new QFilter[]{qFilter}).stream()
                .map(p -> p.getLong("entryreplaceplan"))
                .collect(Collectors.toSet());
        return replacePlanUserSet;
    }

    /**
     * The same entity id is returned whatever the query parameter holds.
     */
    public String getReportEntity(ReportQueryParam reportQueryParam) {
        return "mpdm_replaceplanreport";
    }


    /**
     * 查询字段，bomuser默认为0<br/>
     * 被动态BOM选用时设置为1
     * @return 查询字段
     */
    private String getSelectItems() {
        // The aliases id, mainmaterentryid, repmaterentryid and bomuser must match the names that
        // transDataSet and writeReplacePlanUserInBom read. Renaming one here breaks those lookups.
        StringBuilder selectitems = new StringBuilder();
        selectitems.append("id,");
        selectitems.append("number,");
        selectitems.append("name,");
        selectitems.append("replacemethod,");
        selectitems.append("replacestra,");
        selectitems.append("createorg,");
        selectitems.append("status,");
        selectitems.append("enable,");
        selectitems.append("byratio,");
        //替代计划-用户报表，明细字段
        //主替代物料信息
        selectitems.append("mainmaterentry.id as mainmaterentryid,");//主替代物料信息分录id
        selectitems.append("mainmaterentry.seq as mainmaterentryseq,");//主替代物料信息分录行号
        selectitems.append("mainmaterentry.material as material,");//主替代物料id
        selectitems.append("mainmaterentry.material.masterid.number as maternumber,");//主替代物料编码
        selectitems.append("mainmaterentry.material.masterid.name as matername,");//主替代物料名称
        selectitems.append("mainmaterentry.material.masterid.modelnum as modelnum,");//主替代物料规格型号
        selectitems.append("mainmaterentry.bomversion as bomversion,");//主替代物料用料版本
        selectitems.append("mainmaterentry.auxpty as auxpty,");//辅助属性
        selectitems.append("mainmaterentry.priority as priority,");//优先级
        selectitems.append("mainmaterentry.isreplace as isreplace,");//可替标识
        selectitems.append("mainmaterentry.unit as unit,");//单位
        selectitems.append("mainmaterentry.mole as mole,");//分子
        selectitems.append("mainmaterentry.deno as deno,");//分母
        selectitems.append("mainmaterentry.useratio as useratio,");//用料系数
        selectitems.append("mainmaterentry.replaceratio as replaceratio,");//替代比例
        //可替物料信息-子实体
        selectitems.append("repmaterentry.id as repmaterentryid,");//可替代物料信息id
        selectitems.append("repmaterentry.seq as repmaterentryseq,");//可替代物料信息分录行号
        selectitems.append("repmaterentry.reppriority as reppriority,");//优先级
        selectitems.append("repmaterentry.repmaterial as repmaterial,");//可替物料id
        selectitems.append("repmaterentry.repmaterial.masterid.number as repmaternumber,");//可替代物料编码
        selectitems.append("repmaterentry.repmaterial.masterid.name as repmatername,");//可替代物料名称
        selectitems.append("repmaterentry.repmaterial.masterid.modelnum as repmodelnum,");//可替代物料规格型号
        selectitems.append("repmaterentry.repauxpty as repauxpty,");//辅助属性
        selectitems.append("repmaterentry.repbomversion as repbomversion,");//版本号
        selectitems.append("repmaterentry.isrep as isrep,");//可替代标识
        selectitems.append("repmaterentry.repunit as repunit,");//可替代物料的单位
        selectitems.append("repmaterentry.repqtytype as repqtytype,");//数量类型
        selectitems.append("repmaterentry.repmole as repmole,");//分子
        selectitems.append("repmaterentry.repdeno as repdeno,");//分母
        selectitems.append("repmaterentry.repeffectdate as repeffectdate,");//生效日期
        selectitems.append("repmaterentry.repinvaliddate as repinvaliddate,");//失效日期
        selectitems.append("repmaterentry.repuseratio as repuseratio,");//用料系数
        selectitems.append("repmaterentry.repfixscrap as repfixscrap,");//固定损耗
        selectitems.append("repmaterentry.repscraprate as repscraprate,");//损耗率
        selectitems.append("repmaterentry.repreplaceratio as repreplaceratio,");//替代比例
        // Every row starts with the constant 0. It becomes "1" only in writeReplacePlanUserInBom,
        // and this is the last item, so it has no trailing comma.
        selectitems.append("0 as bomuser");//动态BOM选用替代计划
        return selectitems.toString();
    }


    /**
     * 替代计划用户报表过滤条件
     *
     * @param filterInfo 过滤条件
     * @return 过滤条件
     */
    private List<QFilter> buildQueryQFilter(FilterInfo filterInfo) {
        logger.info("ReplacePlanUserReport: start build QFilter。");
        // Each supplied filter field adds one more condition to this list. Blank fields add
        // nothing.
        List<QFilter> qFilters = new ArrayList<>();
        DynamicObject orgFilter = filterInfo.getDynamicObject("orgf");
        DynamicObjectCollection materialInfosFilter = filterInfo.getDynamicObjectCollection("materielinfof");
        String replaceNumberFilter = filterInfo.getString("replacenumberf");
        String replaceMethodFilter = filterInfo.getString("replacemethodf");
        String replaceStrategyFilter = filterInfo.getString("replacestraf");
        DynamicObjectCollection mulReplacePlanFColl = filterInfo.getDynamicObjectCollection("mulreplaceplanf");
        if (orgFilter != null) {
            long orgPK = orgFilter.getLong("id");
            // The organization filter comes from the base-data service for mpdm_replaceplan, not
            // from a plain equality check on createorg.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(MPDM_REPLACEPLAN, orgPK);
            qFilters.add(baseDataFilter);
        }
        if (materialInfosFilter != null && !materialInfosFilter.isEmpty()) {
            //过滤序时簿的替代计划信息
            Set<Long> replacePlanPks = this.getFindMaterialInfoPks(materialInfosFilter);
            // The selected materials are first resolved to plan ids by a separate query and then
            // applied as an id list.
            qFilters.add(new QFilter("id", "in", replacePlanPks));
        }
        if (StringUtils.isNotBlank(replaceNumberFilter)) {
            // The text is split on single spaces, and the empty pieces left by repeated spaces are
            // skipped. For example, "RP01  RP02" gives the condition number like %RP01% or number
            // like %RP02%.
            String[] replaceNumbers = replaceNumberFilter.split(" ");
            QFilter numberQFilter = null;
            for (int i = 0; i < replaceNumbers.length; i++) {
                String trim = replaceNumbers[i].trim();
                if (StringUtils.isNotEmpty(trim)) {
                    String replaceNumber = "%" + trim + "%";
                    if (numberQFilter == null) {
                        numberQFilter = new QFilter("number", "like", replaceNumber);
                    } else {
                        numberQFilter.or("number", "like", replaceNumber);
                    }
                }
            }
            if (numberQFilter != null) {
                qFilters.add(numberQFilter);
            }
        }
        if (mulReplacePlanFColl != null && !mulReplacePlanFColl.isEmpty()) {
            // The multi-select plan filter adds a second id condition. Together with the material
            // filter, a plan must be in both lists.
            Set<Long> idSet = getCollectionIdset(mulReplacePlanFColl);
            if (!idSet.isEmpty()) {
                qFilters.add(new QFilter("id", "in", idSet));
            }
        }
        if (StringUtils.isNotBlank(replaceMethodFilter)) {
            //C表示查询全部替代方式
            if (!"C".equals(replaceMethodFilter)) {
                qFilters.add(new QFilter("replacemethod", "=", replaceMethodFilter));
            }
        }
        if (StringUtils.isNotBlank(replaceStrategyFilter)) {
            //A表示查询全部替代策略
            if (!"A".equals(replaceStrategyFilter)) {
                qFilters.add(new QFilter("replacestra", "=", replaceStrategyFilter));
            }
        }
        logger.info("ReplacePlanUserReport: build QFilter end。");
        return qFilters;
    }

    /**
     * 多选批量替代计划
     *
     * @param coll 多选批量替代计划单据信息
     * @return PK集合
     */
    private static Set<Long> getCollectionIdset(DynamicObjectCollection coll) {
        // A null collection gives an empty mutable set, and duplicate ids collapse into one.
        if (coll != null) {
            return coll.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        } else {
            return new HashSet<>(16);
        }
    }

    /**
     * 查找物料信息包含的替代计划PK集合
     * 物料信息中包含替代计划的物料
     *
     * @param materialInfosFilter 物料信息过滤条件
     * @return 替代计划PK集合
     */
    private Set<Long> getFindMaterialInfoPks(DynamicObjectCollection materialInfosFilter) {
        //手动转换物料信息，返回替代计划
        //查询主替代物料或可替代物料包含所选物料的替代计划
        Set<Long> materialInfoPks = new HashSet<>(8);
        Set<Long> replacePlanPks = new HashSet<>(32);
        for (int i = 0; i < materialInfosFilter.size(); i++) {
            DynamicObject materialInfo = materialInfosFilter.get(i);
            long materialInfoPk = materialInfo.getLong("id");
            // Ids of 0 or less are ignored. If none remain, no query runs and the returned set is
            // empty.
            if (materialInfoPk > 0) {
                materialInfoPks.add(materialInfoPk);
            }
        }
        if (!materialInfoPks.isEmpty()) {
            //（查询可替物料或主物料）
            QFilter qFilter = new QFilter("mainmaterentry.material", "in", materialInfoPks)
                    .or("repmaterentry.repmaterial", "in", materialInfoPks);
            // A plan matches if any main entry or any substitute entry uses one of the materials.
            // The entry join can return the same plan more than once, and the set keeps one copy.
            DataSet dataSet = QueryServiceHelper.queryDataSet(ReplacePlanUserReportQueryPlugin.class.getName(), MPDM_REPLACEPLAN,
                    "id", new QFilter[]{qFilter}, "id");
            try {
                while (!dataSet.isEmpty() && dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long replacePlanPk = row.getLong("id");
                    if (replacePlanPk > 0) {
                        replacePlanPks.add(replacePlanPk);
                    }
                }
            } finally {
                // The lookup dataset is closed in finally, so it is released even if reading a row
                // fails.
                dataSet.close();
            }
        }
        return replacePlanPks;
    }
}
