/*
 * Builds the left-hand tree for a forward BOM consumption report from the report filter: the
 * selected material, organisation, configuration code, version, WBS, replacement group, search
 * date and expand options. query turns the filter into two QFilter arrays, one with the common
 * conditions and one for the top material. It finds the first-level BOM rows either from the
 * manufacturing BOM or, when a configuration code or variant material has no BOM, from the product
 * configuration list. The first-level rows and the multi-level expansion are then turned into
 * TreeNodes. Each node id is a JSON string built by getNodeAndPNodeId, and a child links to its
 * parent only when the parent id it rebuilds matches the id given to the parent node. The public
 * *Ext methods are hooks for extra filters and node attributes.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.DataSetMap.ProcessingBomBackDataSet;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BOMSearchQueryHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.sdk.mmc.pdm.BomForwardSearchParamSdkExt;

/**
 * BOM正向消耗查询-报表左侧树提供插件
 */
public class BomFowordSearchReportTreePlugin extends AbstractReportTreeDataPlugin {

    /**
     * Reads the filter, narrows the first-level BOM rows through priority filters, expands lower
     * levels and builds the node list; whenever no node can be built it falls back to a single
     * root node for the material.
     */
    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String paramString) throws Throwable {

        // 获取报表查询过滤条件
        FilterInfo filterInfo = queryParam.getFilter();
        // 消耗日期
        Date searchDate = filterInfo.getDate("searchdate");
        // 物料
        DynamicObject materialObj = filterInfo.getDynamicObject("materialno");
        // 第二次展开用新的展板节点替换旧的展板节点
        DynamicObject oldmaterialObj = filterInfo.getDynamicObject("materialno");
        // 使用组织
        DynamicObject orgObj = filterInfo.getDynamicObject("org");
        // 展开配置表
        DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");
        // BOM版本
        DynamicObject bomVerObj = filterInfo.getDynamicObject("bomversion");
        // 配置代码
        DynamicObject configcodeObj = filterInfo.getDynamicObject("configcode");
        // BOMWBS
        DynamicObject wbsObj = filterInfo.getDynamicObject("bomwbs");
        // 替代组
        long replaceNoId = filterInfo.getLong("replacenoid");
        // 需求数量
        BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");
        // 展开层数
        int levelCount = filterInfo.getInt("levelcount");
        // 显示方式 只显示树
        boolean showtree = filterInfo.getBoolean("showtree");
        // 计算方式
        String showtype = filterInfo.getString("showtype");
        // 是否展开到最底层
        boolean isshowlast = filterInfo.getBoolean("isshowlast");
        // 显示替代BOM
        boolean isshowreplace = filterInfo.getBoolean("isshowreplace");
        // 按联副产品展开
        boolean expandbycoproduct = filterInfo.getBoolean("expandbycoproduct");

        // A missing material, organisation or configuration code becomes 0 here so the filters and
        // the business parameters below always get a non-null Long.
        Long wbsId = PlatformUtils.getDynamicObjectId(wbsObj);
        Long materialId = materialObj == null ? 0L : materialObj.getLong("id");
        Long longorgid = orgObj == null ? 0L : orgObj.getLong("id");
        Long configcodeId = configcodeObj == null ? 0L : configcodeObj.getLong("id");

        // 展开配置表面板数据
        // Key:用途 value：BOM类型
        Map<String, TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness
                .getBomExpandConfig(bomExpandConfigObj == null ? -1L : bomExpandConfigObj.getLong("id"));
        // 版本配置 B：按日期获取最新版本 w:按日期获取生效版本
        String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
        // 按采购展开标识
        boolean purchaseexpand = true;
        // Purchase expansion stays on, and jump-level expansion (below) stays off, unless the
        // filter actually carries the field, so filters without these fields keep those defaults.
        if (filterInfo.containProp("purchaseexpand")) {
            purchaseexpand = filterInfo.getBoolean("purchaseexpand");
        }
        // 跳阶展开为默认不选中
        boolean jumplevelexpand = false;
        if (filterInfo.containProp("jumplevelexpand")) {
            jumplevelexpand = filterInfo.getBoolean("jumplevelexpand");
        }
        // A missing BOM version becomes 0; later steps may overwrite it with the version chosen by
        // the version filters, or with -1 when that version is not enabled on the search date.
        long versionId = bomVerObj == null ? 0L : bomVerObj.getLong("id");
        // When the tree option is off, the only result is the root node, so none of the BOM
        // queries below run.
        if (!showtree) {
            // 默认树结构 无层级展开结果
            return getDefaultTreeNodeList(versionId, materialObj, demandCountTmp, showtype, configcodeObj, false);
        }
        // 根据配置的展开规则 获取物料单据的用途
        String purpose = BOMExpandConfigBusiness.getPurPose(materialObj, configcodeObj, 0L);
        // 获取用途配置的BOM类型
        Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purpose);

        // All candidate conditions are built up front; the configuration-code and version
        // conditions are added only when those filter objects are present, so an id of 0 never
        // ends up as a filter value.
        QFilter material = new QFilter("materialid", "=", materialId);
        QFilter bomType = new QFilter("type", "in", bomTypeSet);
        QFilter version = new QFilter("version", "=", versionId);
        QFilter configCode = new QFilter("configuredcode", "=", configcodeId);
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
        // 数据状态=启用
        QFilter enable = new QFilter("enable", "=", "1");
        // 审核状态=已审核
        QFilter status = new QFilter("status", "=", "C");
        // The replacement group id is passed on unchanged, and a value of 0 means that no group
        // was chosen (see the first-level filtering below).
        long replaceNo = replaceNoId;
        QFilter[] allDataFilter = null;
        // 所有条件
        if (orgObj != null) {
            // Restricts BOMs to the base data that the chosen organisation may use; without an
            // organisation, no organisation condition is applied at all.
            QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgObj.getLong("id"));
            allDataFilter = new QFilter[] {status, enable, effect, invalid, ids};
        } else {
            allDataFilter = new QFilter[] {status, enable, effect, invalid};
        }

        // 是否显示替代BOM
        if (isshowreplace) {
            // With the replacement-BOM option on, rows whose entry is marked as a replacement are
            // excluded from both filter sets, because this filter goes into allDataFilter before
            // it is copied.
            QFilter isReplaceQf = new QFilter("entry.entryisreplace", "=", false);
            allDataFilter = ArrayUtils.add(allDataFilter, isReplaceQf);
        }
        // globalDataFilter starts as a copy of the common conditions and then gains the type,
        // material, configuration and version conditions for the top level. allDataFilter keeps
        // only the common conditions and is later used for the lower levels.
        QFilter[] globalDataFilter = allDataFilter.clone();
        // BOM类型
        globalDataFilter = ArrayUtils.add(globalDataFilter, bomType);
        // 物料
        globalDataFilter = ArrayUtils.add(globalDataFilter, material);
        if (configcodeObj != null) {// 配置代码
            globalDataFilter = ArrayUtils.add(globalDataFilter, configCode);
        }
        if (bomVerObj != null) {// 版本
            globalDataFilter = ArrayUtils.add(globalDataFilter, version);
        }

        // The boolean returned by this hook is not used; a subclass can only change the arrays'
        // elements in place, because the arrays passed in are the same ones used afterwards.
        setQueryFilterExt(queryParam, paramString, allDataFilter, globalDataFilter);

        // The extension hooks return new arrays, so the results must be assigned back; first-level
        // extras go only to the top-level filter and common extras only to the lower-level filter.
        globalDataFilter = addFirstLevelFilterExt(globalDataFilter);

        allDataFilter = addCommonFilterExt(allDataFilter);
        // Carries the filter values into BomForwardSearchBusiness, which builds the select list
        // (getSelectItems), the first-level rows (getLevelData) and the multi-level data set
        // (getDataSet).
        BomForwardSearchBusinessParam paramclass = new BomForwardSearchBusinessParam();
        paramclass.setIsLeaf("false");
        paramclass.setDemandCount(demandCountTmp);
        paramclass.setIssuperbom(false);
        paramclass.setBomExpandConfig(bomExpandConfigObj);
        paramclass.setPurexpand(purchaseexpand);
        paramclass.setPurpose(purpose);
        paramclass.setLevelCount(levelCount);
        paramclass.setJumpLevelExpand(jumplevelexpand);
        paramclass.setExpandCoByproduct(expandbycoproduct);
        paramclass.setIsexpandbyroutebom(false);

        paramclass.setSearchDate(searchDate);
        paramclass.setConfigcodeid(configcodeId);
        paramclass.setMaterialId(materialId);
        paramclass.setVersionId(versionId);
        paramclass.setWbsId(wbsId);
        paramclass.setReplaceNo(replaceNo);
        paramclass.setShowtype(showtype);
        paramclass.setDemandCount(demandCountTmp);
        paramclass.setTopOrgId(longorgid);

        BomForwardSearchBusiness forwardBusiness = new BomForwardSearchBusiness(paramclass);

        // firstSet holds the first-level rows, and dataSet the full expansion when it already
        // comes from the product configuration list; expandByConfigBom records that source and is
        // written into every node id.
        DataSet firstSet = null;
        DataSet dataSet = null;
        boolean expandByConfigBom = false;
        // 如果有配置代码，需要从产品配置列表中提取一级数据
        // 当前配置和物料对应的BOM存在，就不需要到派生产品族中筛选
        // 也就是BOM优先
        if (configcodeObj != null && !QueryServiceHelper.exists("pdm_mftbom", globalDataFilter)) {
            // An existing BOM for this configuration and material takes priority; only when none
            // exists is the configuration code looked up in the product configuration list, and
            // the JSON result is parsed into rows with the same layout that getRowMeta gives.
            List<Long> list = new ArrayList<>(2);
            list.add(configcodeObj == null ? -1L : configcodeObj.getLong("id"));
            JSONObject params = new JSONObject();
            params.put("searchTime", searchDate);
            params.put("isNeedProRoute", false);
            params.put("model", "model_pdm");
            params.put("configCodeList", list);
            params.put("org", (orgObj == null ? -1L : orgObj.getLong("id")));
            params.put("matId", (materialObj == null ? -1L : materialObj.getLong("id")));
            params.put("bomVer", (bomVerObj == null ? 0L : bomVerObj.get("id")));
            params.put("replaceNo", replaceNo);
            params.put("wbs", wbsId);
            params.put("purchaseExpand", purchaseexpand);
            params.put("num", demandCountTmp);
            params.put("levelCount", levelCount);
            params.put("jumplevelExpand", jumplevelexpand);
            JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
            RowMeta rowMeta = getRowMeta(forwardBusiness);
            BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
            dataSet = business.parseToDataSetFromJson(rowMeta, retObj, configcodeId, false);
            // The filter runs on a copy, so the parsed dataSet stays whole for the lower levels
            // while firstSet keeps only the rows whose level is '1'.
            DataSet setTmp = dataSet.copy();
            // 获取一级展开数据
            firstSet = setTmp.filter("level='1'");
            setTmp.close();
            expandByConfigBom = true;

        }
        // A copy is taken again inside the branch below, so the variant lookup can work on its own
        // array without touching globalDataFilter, which still feeds getDataSet.
        QFilter[] firstLevelFilter = globalDataFilter.clone();

        // Reached when the configuration-list branch did not run or produced nothing, so the first
        // level must come from the BOM itself.
        if (firstSet == null) {

            // 查找一级的数据
            firstLevelFilter = globalDataFilter.clone();
            List<QFilter> lstqf = new ArrayList<>(10);
            Map<String, String> otherParams = new HashMap<>(1);
            // For a variant material this returns a map from material id to a string that holds
            // the configured material and configuration, and it fills lstqf with replacement
            // filters; otherParams may return a new purpose under the key "purpose".
            Map<Long, String> topvarMatToConfigMat =
                BOMSearchQueryHelper.ChangeVarmatToConfigMat(firstLevelFilter, longorgid, lstqf, bomExpandMap,
                    otherParams);
            boolean isvarchange = false;
            // Only when both the map and the replacement filters are non-empty is the top-level
            // query switched to the configured material, and the purpose is updated when a new one
            // came back.
            if (topvarMatToConfigMat != null && !topvarMatToConfigMat.isEmpty() && lstqf != null && !lstqf.isEmpty()) {
                // 如果是变式物料
                firstLevelFilter = lstqf.toArray(new QFilter[0]);
                String newpurpose = otherParams.get("purpose");
                if (newpurpose != null) {
                    purpose = newpurpose;
                }
                // 如果BOM没有该物料，从产品族中查找
                if (!QueryServiceHelper.exists("pdm_mftbom", firstLevelFilter)) {
                    // Follows the same steps as the configuration-code branch, but the material id
                    // and configuration id come from the variant mapping instead of from the
                    // filter.
                    List<Long> list = new ArrayList<>(2);
                    long matid = (materialObj == null ? -1L : materialObj.getLong("id"));
                    String matidandconfig = topvarMatToConfigMat.get(matid);
                    List<Long> stringMatAndConfig = BOMSearchQueryHelper.getStringMatAndConfig(matidandconfig);
                    // The parsed list is used only when it has exactly two entries: index 0 is
                    // sent as the material id and index 1 as the configuration code; otherwise
                    // isvarchange stays false and the normal BOM query runs.
                    if (stringMatAndConfig.size() == 2) {

                        list.add(stringMatAndConfig.get(1));
                        JSONObject params = new JSONObject();
                        params.put("searchTime", searchDate);
                        params.put("isNeedProRoute", false);
                        params.put("model", "model_pdm");
                        params.put("configCodeList", list);
                        params.put("org", (orgObj == null ? -1L : orgObj.getLong("id")));
                        params.put("matId", stringMatAndConfig.get(0));
                        params.put("bomVer", (bomVerObj == null ? 0L : bomVerObj.get("id")));
                        params.put("replaceNo", replaceNo);
                        params.put("wbs", wbsId);
                        params.put("purchaseExpand", purchaseexpand);
                        params.put("num", demandCountTmp);
                        params.put("levelCount", levelCount);
                        params.put("jumplevelExpand", jumplevelexpand);
                        JSONObject retObj =
                            ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
                        RowMeta rowMeta = getRowMeta(forwardBusiness);
                        BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
                        dataSet = business.parseToDataSetFromJson(rowMeta, retObj, stringMatAndConfig.get(1), false);
                        // Maps the parsed rows back through the variant-to-configured-material map
                        // before the first level is split off, so both firstSet and the later
                        // expansion see the mapped rows.
                        dataSet = dataSet.map(new ProcessingBomBackDataSet(dataSet.getRowMeta(), topvarMatToConfigMat, true));
                        DataSet setTmp = dataSet.copy();
                        // 获取一级展开数据
                        firstSet = setTmp.filter("level='1'");
                        setTmp.close();
                        expandByConfigBom = true;
                        isvarchange = true;

                    }
                }

            }
            // Normal path: the first-level rows are loaded as a list and narrowed step by step,
            // with each filter consuming the result of the one before.
            if (!isvarchange) {
                firstSet = forwardBusiness.getLevelData(firstLevelFilter);
                List<Map<String, Object>> firstList = MMCUtils.parseToList(firstSet);
                boolean isFilterByWbs = false;
                boolean isFilterByReplace = false;
                // A WBS id of null or 0 means no WBS, and a replacement number of 0 means no
                // group; each is applied early when set, or applied later with its unset value, so
                // the type filter always runs between them.
                if (wbsId != null && !wbsId.equals(0L)) {
                    firstList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(firstList, bomExpandMap, wbsId, "");
                    isFilterByWbs = true;
                }
                if (replaceNo != 0) {
                    firstList =
                        BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(firstList, bomExpandMap, replaceNo, "");
                    isFilterByReplace = true;
                }
                firstList = BOMExpandConfigBusiness.firstLevelPriorityFilterByType(firstList, bomExpandMap, purpose, "");
                if (!isFilterByWbs) {
                    firstList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(firstList, bomExpandMap, wbsId, "");
                }
                // With version config "B" and no version chosen, the newest version valid on the
                // search date is picked from the candidate rows. Example: if that version is not
                // enabled on the search date, verId becomes -1 and versionFilter gets -1 instead
                // of the version id.
                if ("B".equals(verConfig) && bomVerObj == null) {// 按日期获取最新版本
                    long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(firstList, searchDate, "");// 当前日期有效最大版本
                    // 校验BOM是否失效
                    if (verId != 0L && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate, "")) {
                        verId = -1;
                    }
                    firstList = BOMVersionFilterBusiness.versionFilter(firstList, verId, searchDate, "");
                    // The chosen version replaces versionId so that getDataSet expands the lower
                    // levels with the same version.
                    versionId = verId;
                } else {// 按日期获取生效版本
                        // 校验BOM是否失效
                    if (versionId != 0L && !BOMVersionFilterBusiness.isVerEnable(versionId, searchDate, "")) {
                        versionId = -1;
                    }
                    firstList = BOMVersionFilterBusiness.versionFilter(firstList, versionId, searchDate, "");
                }
                if (!isFilterByReplace) {
                    firstList =
                        BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(firstList, bomExpandMap, replaceNo, "");
                }
                firstList = BOMExpandConfigBusiness.replaceGroupFilter(firstList, searchDate, "");
                // The filtered list is turned back into a DataSet with the original row meta, so
                // dealFirstLevel can read the same columns.
                firstSet = MMCUtils.parseToDataSet(this.getClass(), firstList, firstSet.getRowMeta());
            }

        }

        // showtree is already known to be true here, because the false case returned early, so the
        // tree is built only when there is at least one first-level row.
        if (showtree && firstSet.hasNext()) {
            // The multi-level expansion is queried only when the configuration-list branch has not
            // already supplied dataSet; the lower levels use allDataFilter and the top level uses
            // globalDataFilter.
            if (dataSet == null) {// 展开多层级
                dataSet = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showtype, isshowlast, searchDate,
                    replaceNoId, null, verConfig, versionId, wbsId, true);
            }

            List<TreeNode> resultList =
                getTreeList(firstSet, dataSet, materialObj, oldmaterialObj, bomVerObj, showtype, demandCountTmp,
                    configcodeObj, expandByConfigBom);
            // An empty tree (for example when no entry material was found) falls back to the root
            // node; this fallback uses the version from the filter object, not the versionId
            // chosen above.
            if (resultList != null && !resultList.isEmpty()) {
                return resultList;
            }
            return getDefaultTreeNodeList((bomVerObj == null ? 0L : bomVerObj.getLong("id")), materialObj, demandCountTmp,
                showtype, configcodeObj, expandByConfigBom);

        }
        // 默认树结构 无层级展开结果
        firstSet.close();
        if (dataSet != null) {
            dataSet.close();
        }
        return getDefaultTreeNodeList(versionId, materialObj, demandCountTmp, showtype, configcodeObj, expandByConfigBom);

    }

    /**
     * Produces the column layout of the rows that getLevelData returns, for parsing the
     * configuration-list JSON. It adds randomId, made from a new UUID without dashes joined to the
     * version, and tmpver as a copy of version. Only the RowMeta of the query result is kept.
     */
    public RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
        String formNum = "pdm_mftbom";
        UUID uuid = UUID.randomUUID();
        String randomId = uuid.toString().replace("-", "");
        String selectItems = forwardBusiness.getSelectItems("1");
        selectItems = selectItems + ",concat('" + randomId + "',version) randomId,version tmpver";

        DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", formNum, selectItems,
            new QFilter[] {new QFilter("id", "=", -1L)}, null).orderBy(new String[] {"entrySeq"});
        dataSet.close();
        return dataSet.getRowMeta();

    }

    /**
     * Collects the material names from dataSet, builds the root nodes from firstSet and then the
     * child nodes from a copy of dataSet. Any exception becomes a KDBizException, and both inputs
     * are closed in finally even on success.
     */
    public List<TreeNode> getTreeList(DataSet firstSet, DataSet dataSet, DynamicObject materialObj,
        DynamicObject oldmaterialObj, DynamicObject bomVerObj, String showtype, BigDecimal demandCountTmp,
        DynamicObject configcodeObj, boolean expandByConfigBom) {
        // 定义输出结构
        List<TreeNode> retList = new ArrayList<>(64);
        try {

            // 查询出相关物料的编码、名称
            DataSet tmpDataSet = dataSet.copy();

            Map<Long, Map<String, String>> treeNodeMap = getMaterial(dataSet);
            // null means that the expansion had no entry materials, so an empty list is returned
            // and query falls back to the default root.
            if (treeNodeMap == null) {
                tmpDataSet.close();
                return retList;
            }
            // 处理一级数据
            Map<String, String> firstMap =
                dealFirstLevel(retList, firstSet, materialObj, oldmaterialObj, demandCountTmp, showtype, configcodeObj,
                    expandByConfigBom);
            createTreeNode(retList, tmpDataSet, materialObj, showtype, treeNodeMap, configcodeObj, expandByConfigBom,
                firstMap);

        } catch (Exception e) {
            throw new KDBizException(e,
                new ErrorCode("", ResManager.loadKDString("查询失败", "BomFowordSearchReportTreePlugin_1",
                    "mmc-pdm-formplugin", new Object[0])), new Object[0]);
        } finally {
            // 关闭临时表
            dataSet.close();
            firstSet.close();
        }
        return retList;
    }

    /**
     * Empty or null ids become "0", so parent and child ids built from the same data use the same
     * text.
     */
    private String convertNullStr(String obj) {
        return StringUtils.isEmpty(obj) ? "0" : obj;
    }

    /**
     * Adds one root node per distinct root id built from the first-level rows, and returns a map
     * of each root's auxiliary property and configuration code, keyed by material and version,
     * plus the last bomVer seen. createTreeNode uses this map to rebuild parent ids when showtype
     * is not "A".
     */
    private Map<String, String> dealFirstLevel(List<TreeNode> retList, DataSet firstSet, DynamicObject materialObj,
        DynamicObject oldmaterialObj, BigDecimal demandCountTmp, String showtype, DynamicObject configcodeObj,
        boolean expandByConfigBom) {
        // Trailing zeros are removed so that, for example, 2.00 and 2 give the same demandCount
        // "2" in the root id.
        demandCountTmp = demandCountTmp.stripTrailingZeros();
        Set<String> rootIdSet = new HashSet<>(64);
        String configId = configcodeObj == null ? "0" : configcodeObj.getString("id");
        String oldmatid = (oldmaterialObj == null ? "0" : oldmaterialObj.getString("id"));
        Map<String, String> dataMap = new HashMap<>(16);
        // 先处理第一层
        while (firstSet.hasNext()) {
            Row row = firstSet.next();
            String materialId = row.getString("materialId");
            String bomVer = row.getString("bomVer");
            String auxproperty = convertNullStr(row.getString("auxproperty"));
            // For configuration-list data the configuration id comes from the filter for every
            // row, matching what createTreeNode uses for these rows.
            String configureCodeId = convertNullStr(expandByConfigBom ? configId : row.getString("configCode"));

            // 如果主物料发生变化
            // 那么需要根据oldmatid，用新的物料id和配置ID去替代
            // 配置代码也要去掉
            if (!oldmatid.equalsIgnoreCase(materialId)) {
                // A row whose material differs from the filter material (such as one mapped from a
                // variant) is renamed to the filter material with configuration "0", so its id
                // matches the parent ids built from the filter material.
                materialId = oldmatid;
                configureCodeId = "0";
            }

            // Only showtype "A" puts the demand quantity into the root id; other types use zero,
            // which matches the pcommonused of zero that createTreeNode uses for their parent ids.
            String rootId = getNodeAndPNodeId(materialId, bomVer, auxproperty, configureCodeId, expandByConfigBom,
                "A".equals(showtype) ? demandCountTmp : BigDecimal.ZERO, "");

            // Rows that give the same root id yield only one node, and the first row's auxiliary
            // property and configuration are kept in the map.
            if (rootIdSet.add(rootId)) {
                // 第一层节点
                String matNum = materialObj.getString("number");
                String matName = materialObj.getString("name");
                String nodeName = matNum + "[" + matName + "]";
                TreeNode rootNode = new TreeNode("root", rootId, nodeName);
                setTreeNodeListExt(rootNode, showtype, row);
                retList.add(rootNode);
                dataMap.put(materialId + "_" + bomVer + "_auxproperty", auxproperty);
                dataMap.put(materialId + "_" + bomVer + "_configureCodeId", configureCodeId);
                // Overwritten on each new root, so with several versions only the last one is kept
                // as the fallback version for batch rows.
                dataMap.put("bomVer", bomVer);
            }
        }
        return dataMap;
    }

    /**
     * Makes one node per expansion row, and links it to its parent by building the parent's id
     * from the parent fields and the child's id from the entry fields. Rows whose entry material
     * was not found by getMaterial are skipped. The data set is always closed.
     */
    private void createTreeNode(List<TreeNode> retList, DataSet tmpDataSet, DynamicObject materialObj, String showtype,
        Map<Long, Map<String, String>> treeNodeMap, DynamicObject configcodeObj, boolean expandByConfigBom,
        Map<String, String> firstMap) {
        try {
            Long configcodeObjId = configcodeObj == null ? 0L : configcodeObj.getLong("id");
            while (tmpDataSet.hasNext()) {
                Row row = tmpDataSet.next();
                String randomId = "";
                String materialId = null;
                String version = null;
                String pConfigureId = null;
                String pauxproperty = null;
                // Calling toString on this value means that every row must carry copentrytype.
                String copentrytype = row.get("copentrytype").toString();
                // When showtype is not "A", each row is hung under a root built from the filter
                // material. The auxiliary property and configuration come from the map returned by
                // dealFirstLevel, keyed by material and version, and default to "0".
                if (!"A".equals(showtype)) {
                    String parentNum = "0";
                    String childNum = "0";
                    materialId = String.valueOf(materialObj.get("id"));
                    version = String.valueOf(row.getLong("tmpver"));
                    String bomVer = firstMap.getOrDefault("bomVer", "");
                    // Rows that are not material rows take the first-level version from the map
                    // instead of the row's own tmpver.
                    if (!"material".equalsIgnoreCase(copentrytype)) {
                        // 批次处理，不能使用当前的BOM版本
                        version = bomVer;
                    }
                    pauxproperty = firstMap.get(materialId + "_" + version + "_auxproperty");
                    pConfigureId = firstMap.get(materialId + "_" + version + "_configureCodeId");

                    if (pauxproperty == null || "".equals(pauxproperty)) {
                        pauxproperty = "0";
                    }
                    if (pConfigureId == null || "".equals(pConfigureId)) {
                        pConfigureId = "0";
                    }
                } else {
                    // When showtype is "A", the parent fields come from the row itself, and
                    // randomId holds the dash-joined path used to tell identical materials apart
                    // at different positions.
                    randomId = row.getString("randomId");
                    materialId = String.valueOf(row.get("materialId"));
                    version = String.valueOf(row.getLong("bomVer"));
                    pConfigureId = convertNullStr(
                        expandByConfigBom ? String.valueOf(configcodeObjId) : row.getString("configCode"));
                    pauxproperty = convertNullStr(row.getString("auxproperty"));
                }

                // Example: randomId "abc-def" gives parentNum "abc" and childNum "def". A value
                // with no dash, including the empty string when showtype is not "A", gives
                // parentNum "" and childNum equal to the value, and "" matches the randomId the
                // roots are built with.
                String[] num = randomId.split("-");
                String parentNum;
                String childNum;
                if (num.length == 1) {
                    parentNum = "";
                    childNum = randomId;
                } else {
                    parentNum = num[num.length - 2];
                    childNum = num[num.length - 1];
                }

                long entrymaterialId = row.getLong("entrymaterialId");
                Object entryVerObj = row.get("entryversion");
                long entryversion = 0;
                if (entryVerObj != null) {
                    // The version stays 0 when the entry has no version column value.
                    entryversion = row.getLong("entryversion");
                }
                if (!"material".equalsIgnoreCase(copentrytype)) {
                    // 批次树处理，不能使用当前版本
                    entryversion = 1111;
                }
                long entryauxproperty = row.getLong("entryauxproperty");
                long entryConfigureId = 0L;
                try {
                    // For configuration-list data the filter's configuration id is used; if
                    // reading entryConfigCode throws, the configuration falls back to 0.
                    entryConfigureId = expandByConfigBom ? configcodeObjId : row.getLong("entryConfigCode");
                } catch (Exception e) {
                    entryConfigureId = 0L;
                }

                Map<String, String> mateMap = treeNodeMap.get(entrymaterialId);

                if (mateMap == null) {
                    continue;
                }
                String number = mateMap.get("number");
                String name = mateMap.get("name");
                if (!"A".equals(showtype)) {
                    // When showtype is not "A", the parent version becomes the child's path part,
                    // so the same entry under different versions gets different ids.
                    childNum = version;
                }

                // Quantities go into the ids only when showtype is "A": the parent uses
                // pcommonused and the child uses commonused, so a child's parent id equals the id
                // its parent row built from its own commonused.
                BigDecimal pcommonused = "A".equals(showtype) ? row.getBigDecimal("pcommonused") : BigDecimal.ZERO;
                BigDecimal commonused = "A".equals(showtype) ? row.getBigDecimal("commonused") : BigDecimal.ZERO;
                String parentId =
                    getNodeAndPNodeId(materialId, version, pauxproperty, pConfigureId, expandByConfigBom, pcommonused,
                        parentNum);
                String id = getNodeAndPNodeId(String.valueOf(entrymaterialId), String.valueOf(entryversion),
                    String.valueOf(entryauxproperty), String.valueOf(entryConfigureId), expandByConfigBom, commonused,
                    childNum);
                String text = number + "[" + name + "]";
                TreeNode node = new TreeNode(parentId, id, text);

                setTreeNodeListExt(node, showtype, row);
                retList.add(node);
            }
        } catch (Exception e) {
            throw new KDBizException(e,
                new ErrorCode("find-error", ResManager.loadKDString("查询失败", "BomFowordSearchReportTreePlugin_1",
                    "mmc-pdm-formplugin", new Object[0])), new Object[0]);
        } finally {
            tmpDataSet.close();
        }
    }

    /**
     * Hook for subclasses to add attributes to each node, called for root and child nodes alike;
     * it does nothing here.
     */
    public void setTreeNodeListExt(TreeNode node, String showtype, Row row) {
        // 扩展新增属性
    }

    /**
     * Hook for subclasses to change the filters before they are used; query ignores the returned
     * value.
     */
    public boolean setQueryFilterExt(ReportQueryParam queryParam, String paramString, QFilter[] allDataFilter,
        QFilter[] globalDataFilter) {
        // 扩展过滤条件
        return true;
    }

    /**
     * Appends one equality filter per entry from the SDK extension's first-level parameters, using
     * the key as the field and the value as the compared value, and returns the new array.
     */
    public QFilter[] addFirstLevelFilterExt(QFilter[] globalDataFilter) {
        // 扩展展开一级过滤条件
        // 根据插件参数获取查询sql的filter条件
        BomForwardSearchParamSdkExt sdkParamExt = BomForwardSearchParamSdkExt.getInstance();
        // 展开一级参数
        Map<String, Object> firstParams = sdkParamExt.getExtFirstPamras();
        Set<Map.Entry<String, Object>> firstSet = firstParams.entrySet();
        for (Map.Entry<String, Object> entry : firstSet) {
            String field = entry.getKey();
            Object val = entry.getValue();
            // 默认&: =
            QFilter filter = new QFilter(field, "=", val);
            // ArrayUtils.add returns a new array, so each result is assigned back and then
            // returned; the caller must use the return value.
            globalDataFilter = ArrayUtils.add(globalDataFilter, filter);

        }
        return globalDataFilter;
    }

    /**
     * Appends the SDK extension's common parameters in the same way as the first-level hook; these
     * end up in the conditions used for the lower levels.
     */
    public QFilter[] addCommonFilterExt(QFilter[] allDataFilter) {
        // 扩展公共过滤条件
        BomForwardSearchParamSdkExt sdkParamExt = BomForwardSearchParamSdkExt.getInstance();
        // 公共参数
        Map<String, Object> commonParams = sdkParamExt.getExtCommonPamras();
        Set<Map.Entry<String, Object>> commonSet = commonParams.entrySet();
        for (Map.Entry<String, Object> entry : commonSet) {
            String field = entry.getKey();
            Object val = entry.getValue();
            // 默认&: =
            QFilter filter = new QFilter(field, "=", val);
            allDataFilter = ArrayUtils.add(allDataFilter, filter);
        }
        return allDataFilter;
    }

    /**
     * 查询物料信息
     * 
     * @param dataSet 含分录物料ID的数据
     * @return 物料信息
     */
    private Map<Long, Map<String, String>> getMaterial(DataSet dataSet) {
        // Reads the whole data set to collect the distinct entry material ids, so afterwards the
        // data set cannot be read again, which is why getTreeList passes a copy to createTreeNode.
        Set<Long> mids = new HashSet<>(512);
        while (dataSet.hasNext()) {
            Row tmpRow = dataSet.next();
            long entrymaterialId = tmpRow.getLong("entrymaterialId");
            mids.add(entrymaterialId);
        }

        // null, rather than an empty map, tells getTreeList that there is nothing to build.
        if (mids.isEmpty()) {
            return null;
        }

        // One IN query loads number, name and model number for all entry materials at once; ids
        // with no matching material simply have no map entry.
        QFilter material = new QFilter("id", "in", mids);
        Map<Long, Map<String, String>> treeNodeMap = new HashMap<>(mids.size());
        try (DataSet materialDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin",
            "bd_material", "id,number,name,modelnum", new QFilter[] {material}, null)) {
            while (materialDataSet.hasNext()) {
                Row mateRow = materialDataSet.next();
                Long id = mateRow.getLong("id");
                String number = mateRow.getString("number");
                String name = mateRow.getString("name");
                String modelnum = mateRow.getString("modelnum");
                Map<String, String> mateMap = new HashMap<>(16);
                mateMap.put("number", number);
                mateMap.put("name", name);
                mateMap.put("modelnum", modelnum);
                treeNodeMap.put(id, mateMap);
            }
        } catch (Exception e) {
            throw new KDBizException(e,
                new ErrorCode("search-error", ResManager.loadKDString("查询失败", "BomFowordSearchReportTreePlugin_1",
                    "mmc-pdm-formplugin", new Object[0])), new Object[0]);
        }

        return treeNodeMap;
    }

    /**
     * 默认树结构无展开结果
     * 
     * @param versionId 版本
     * @param materialObj 物料
     * @param demandCountTmp 数量
     * @param showType 显示方式
     * @param configcodeObj 配置代码
     * @param expandByConfigBom 是否按配置BOM展开
     */
    private List<TreeNode> getDefaultTreeNodeList(long versionId, DynamicObject materialObj,
        BigDecimal demandCountTmp, String showType, DynamicObject configcodeObj, boolean expandByConfigBom) {
        // Trailing zeros are removed so this root id matches one built by dealFirstLevel for
        // showtype "A". Unlike dealFirstLevel, the quantity is used here for every showtype.
        demandCountTmp = demandCountTmp.stripTrailingZeros();
        List<TreeNode> retList = new ArrayList<>(16);
        // Without a material the list stays empty. Otherwise the single root uses auxiliary
        // property "0" and an empty randomId.
        if (materialObj != null) {
            String configId = configcodeObj == null ? "0" : configcodeObj.getString("id");
            String rootId = getNodeAndPNodeId(materialObj.getString("id"), String.valueOf(versionId), "0", configId,
                expandByConfigBom, demandCountTmp, "");
            String matNum = String.valueOf(materialObj.get("number"));
            String matName = String.valueOf(materialObj.get("name"));
            String nodeName = matNum + "[" + matName + "]";
            TreeNode rootNode = new TreeNode("root", rootId, nodeName);
            retList.add(rootNode);
        }
        return retList;
    }

    /**
     * 组装节点ID
     * 
     * @param expandByConfigBom 是否按配置BOM展开
     */
    private String getNodeAndPNodeId(String materialId, String version, String auxproperty, String configureCodeId,
        boolean expandByConfigBom, BigDecimal demandCount, String randomId) {
        // The LinkedHashMap keeps the keys in insertion order, so equal inputs always give the
        // same string, and parent and child ids built separately match as text. Example: "100",
        // "5", "0", "0", false, 2.00 and "" give
        // {"materialId":"100","version":"5","auxproperty":"0","configureCodeId":"0","expandByConfigBom":false,"demandCount":"2","randomId":""}.
        JSONObject pObj = new JSONObject(new LinkedHashMap(16));
        // 物料id
        pObj.put("materialId", materialId);
        // 版本
        pObj.put("version", version);
        // 辅助属性id
        pObj.put("auxproperty", auxproperty);
        // 配置代码id
        pObj.put("configureCodeId", configureCodeId);
        // 配置BOM
        pObj.put("expandByConfigBom", expandByConfigBom);
        // Stripped again because callers in createTreeNode pass quantities straight from rows, and
        // toPlainString keeps large or small values out of exponent form.
        demandCount = demandCount.stripTrailingZeros();
        // 需求数量
        pObj.put("demandCount", demandCount.toPlainString());
        pObj.put("randomId", randomId);
        return pObj.toJSONString();
    }

}
