package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.DataSetMap.ProcessingBomBackDataSet;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BOMSearchQueryHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * BOM正查：物料的多层展开。
 * <p>
 * One row per BOM entry (header and entry columns of getSelectItems, plus randomId and tmpver).
 * The first level is the material's BOM entries, narrowed by the priority filters of the
 * expansion setting (WBS, replacement number, BOM type, version, replacement group), an entry of a
 * feature type standing for each material of that feature type; below each
 * entry whose material has a BOM of an allowed type, that BOM's entries follow, narrowed the same
 * way, down to the level count (jump-level entries go further when jump-level expansion is on;
 * purchased materials, attribute 10040, are not expanded unless purchase expansion is on).
 * Quantities: qty type "B" (fixed) numerator/denominator; "C" (ladder) by the range of the
 * entry's quantity table that holds the parent quantity; otherwise parent quantity (the demand
 * count on the first level) × numerator / denominator; times the conversion rate. A child's
 * randomId is its parent's plus "-" and a new part, its longnumber its parent's plus "-" and its
 * entry id, its pcommonused its parent's commonused, its tmpver the version of the first-level
 * BOM. A variant material stands for its configured material with its configuration code
 * (BOMSearchQueryHelper.ChangeVarmatToConfigMat): that BOM, or without one the rows of the saved
 * configuration, the first-level rows put under the variant again (ProcessingBomBackDataSet).
 * Show type "A" lists the rows by longnumber;
 * "B" sums commonused per component (getShowTogetherItems), with "show last" only over the rows
 * that have no rows below them.
 */
public class BomForwardSearchBusiness {

    private static final String ENTITY = "pdm_mftbom";
    private static final int MAX_LEVEL = 50;
    /** The route columns that addTmpField adds. */
    public static final String[] ROUTE_FIELDS = {"routeid", "promaterdtbid", "promaterdtbentryid", "Workcenter",
        "Workstation", "Workentryqty", "processentryid", "processparent", "operationno", "operationdesc",
        "processseqtype", "proMatId", "ispercent", "issolid", "entryunitqty"};

    private final BomForwardSearchBusinessParam param;
    private final Map<String, TreeMap<Integer, Object>> expandConfigMap;

    public BomForwardSearchBusiness(BomForwardSearchBusinessParam param) {
        this.param = param;
        DynamicObject config = param.getBomExpandConfig();
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(config == null ? -1L : config.getLong("id"));
    }

    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean issuperbom) {
        this(newParam(isLeaf, demandCount, issuperbom));
    }

    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean issuperbom,
            DynamicObject bomExpandConfig, boolean purexpand, String purpose, boolean isexpandbyroutebom) {
        this(newParam(isLeaf, demandCount, issuperbom, bomExpandConfig, purexpand, purpose, isexpandbyroutebom));
    }

    private static BomForwardSearchBusinessParam newParam(String isLeaf, BigDecimal demandCount, boolean issuperbom,
            DynamicObject bomExpandConfig, boolean purexpand, String purpose, boolean isexpandbyroutebom) {
        BomForwardSearchBusinessParam p = newParam(isLeaf, demandCount, issuperbom);
        p.setBomExpandConfig(bomExpandConfig);
        p.setPurexpand(purexpand);
        p.setPurpose(purpose);
        p.setIsexpandbyroutebom(isexpandbyroutebom);
        return p;
    }

    private static BomForwardSearchBusinessParam newParam(String isLeaf, BigDecimal demandCount, boolean issuperbom) {
        BomForwardSearchBusinessParam p = new BomForwardSearchBusinessParam();
        p.setIsLeaf(isLeaf);
        p.setDemandCount(demandCount);
        p.setIssuperbom(issuperbom);
        return p;
    }

    private BigDecimal demandCount() {
        return param.getDemandCount() == null ? BigDecimal.ONE : param.getDemandCount();
    }

    /** The select list over pdm_mftbom: one row per BOM entry. */
    public String getSelectItems(String bomLevel) {
        return "concat('',entry.seq) entrySeq,id,createorg,number,type,version bomVer,replaceno,"
            + "headoutputpercent outputratio,newreplaceno,wbs,concat('-',entry.id) entryId,entry.id entry_Id,"
            + "materialid materialId,configuredcode configCode,auxproperty,entry.entrytype entrytype,"
            + "entry.featuretype featuretype,entry.entrymaterialattr entrymaterialattr,"
            + "entry.entryisjumplevel entryisjumplevel,entry.entryversion entryversion,entry.entryunit entryunit,"
            + "entry.entrymaterialid entrymaterialId,entry.entryconfiguredcode entryConfigCode,"
            + "entry.entryqtynumerator entryqtynumerator,entry.entryqtydenominator entryqtydenominator,"
            + "entry.entryqtytype entryqtytype,entry.entryauxproperty entryauxproperty,"
            + "entry.entryvaliddate entryvaliddate,entry.entryinvaliddate entryinvaliddate,"
            + "entry.entrymaterialid.configproperties entryconfigproperties,0.0 commonused,0.0 pcommonused,"
            + "concat('',entry.seq) bomlevel,'1' level,concat('',entry.id) longnumber,"
            + "entry.entryisreplace entryisreplace,entry.entryreplaceplan entryreplaceplan,"
            + "entry.entryreplacegroup entryreplacegroup,entry.reppriority reppriority,1.0 convertrate,"
            + "'material' copentrytype";
    }

    /** The BOM entry rows that the filters select, with randomId and tmpver, by entry sequence. */
    public DataSet getLevelData(QFilter[] filters) {
        String selectItems = getSelectItems("1") + ",concat('',version) randomId,version tmpver";
        return QueryServiceHelper.queryDataSet(getClass().getName(), ENTITY, selectItems, filters, null)
            .orderBy(new String[] {"entrySeq"});
    }

    /** The route columns of the expansion by route (route, operation, work centre), empty. */
    public DataSet addTmpField(DataSet set) {
        return set.addFields(new String[] {"0L", "0L", "0L", "0L", "0L", "0.0", "0L", "0L", "''", "''", "''", "0L",
            "false", "false", "0.0"}, ROUTE_FIELDS);
    }

    /** The fields by which show type "B" sums commonused. */
    public String getShowTogetherItems() {
        return "entrymaterialId,entrymaterialattr,entryversion,entryunit,entryqtytype,entryauxproperty,"
            + "entryisreplace,outputratio,featuretype,entryConfigCode,copentrytype,tmpver";
    }

    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showtype, boolean isshowlast,
            Date searchDate, long replaceNo, String randomId, String verConfig, long bomVerId, Long wbsId,
            boolean isTopQuery) {
        return getDataSet(allDataFilter, globalDataFilter, showtype, isshowlast, searchDate, replaceNo, randomId,
            verConfig, bomVerId, wbsId, isTopQuery, 0L);
    }

    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showtype, boolean isshowlast,
            Date searchDate, long replaceNo, String randomId, String verConfig, long bomVerId, Long wbsId,
            boolean isTopQuery, long routeId) {
        List<QFilter> varFilters = new ArrayList<>();
        Map<Long, String> varToConfig = BOMSearchQueryHelper.ChangeVarmatToConfigMat(globalDataFilter,
            param.getTopOrgId() == null ? 0L : param.getTopOrgId(), varFilters, expandConfigMap, new HashMap<>(1));
        if (!varToConfig.isEmpty()) {
            globalDataFilter = varFilters.toArray(new QFilter[0]);
            if (!QueryServiceHelper.exists(ENTITY, globalDataFilter)) {
                return configuredRows(varToConfig, showtype, searchDate, replaceNo, wbsId);
            }
        }
        DataSet first = getLevelData(globalDataFilter);
        RowMeta rowMeta = first.getRowMeta();
        List<Map<String, Object>> firstList = normalize(MMCUtils.parseToList(first), rowMeta);
        long verId = "B".equals(verConfig) && bomVerId == 0L ? NEWEST_VERSION : bomVerId;
        firstList = priorityFilter(firstList, param.getPurpose(), replaceNo, wbsId, verId, searchDate);
        String prefix = randomId == null || randomId.isEmpty() ? "" : randomId + "-";
        for (Map<String, Object> row : firstList) {
            row.put("randomId", prefix + newRandomId());
            row.put("pcommonused", demandCount());
            row.put("commonused", quantity(row, demandCount()));
        }
        List<Map<String, Object>> all = new ArrayList<>(firstList);
        expand(allDataFilter, firstList, all, rowMeta, searchDate, replaceNo, verConfig, wbsId);
        if ("A".equals(showtype)) {
            all.sort((a, b) -> String.valueOf(a.get("longnumber")).compareTo(String.valueOf(b.get("longnumber"))));
            return MMCUtils.parseToDataSet(this, all, rowMeta)
                .map(new ProcessingBomBackDataSet(rowMeta, varToConfig, true));
        }
        List<Map<String, Object>> shown = isshowlast ? leaves(all) : all;
        return sumPerComponent(MMCUtils.parseToDataSet(this, shown, rowMeta));
    }

    /** Show types other than "A": commonused summed per component (getShowTogetherItems). */
    private DataSet sumPerComponent(DataSet set) {
        return set.groupBy(getShowTogetherItems().split(",")).sum("commonused").finish()
            .orderBy(new String[] {"entrymaterialId"});
    }

    /**
     * A variant whose configured material has no BOM of its configuration code: the rows of the
     * saved configuration, summed per component for show types other than "A".
     */
    private DataSet configuredRows(Map<Long, String> varToConfig, String showtype, Date searchDate, long replaceNo,
            Long wbsId) {
        List<Long> matAndConfig = BOMSearchQueryHelper.getStringMatAndConfig(varToConfig.values().iterator().next());
        JSONObject params = new JSONObject();
        params.put("searchTime", searchDate);
        params.put("configCodeList", Collections.singletonList(matAndConfig.get(1)));
        params.put("org", param.getTopOrgId());
        params.put("matId", matAndConfig.get(0));
        params.put("replaceNo", replaceNo);
        params.put("wbs", wbsId);
        params.put("purchaseExpand", param.isPurexpand());
        params.put("num", demandCount());
        params.put("levelCount", param.getLevelCount());
        params.put("jumplevelExpand", param.isJumpLevelExpand());
        JSONObject ret = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
        RowMeta rowMeta = getLevelData(new QFilter[] {new QFilter("id", "=", -1L)}).getRowMeta();
        DataSet set = new BOMReportFromProConfigBusiness("").parseToDataSetFromJson(rowMeta, ret, matAndConfig.get(1),
            false);
        return "A".equals(showtype) ? set.map(new ProcessingBomBackDataSet(set.getRowMeta(), varToConfig, true))
            : sumPerComponent(set);
    }

    /** The version argument of priorityFilter that asks for the newest version valid on the date. */
    private static final long NEWEST_VERSION = -2L;

    /**
     * The priority filters, in their fixed order, over the rows of one material's BOMs: WBS,
     * replacement number, BOM type, version (NEWEST_VERSION: the newest valid on the date among
     * the BOMs left; a version not valid on the date keeps none), replacement group.
     */
    private List<Map<String, Object>> priorityFilter(List<Map<String, Object>> rows, String purpose, long replaceNo,
            Long wbsId, long verId, Date searchDate) {
        List<Map<String, Object>> out = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(rows, expandConfigMap,
            wbsId, "");
        out = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(out, expandConfigMap, replaceNo, "");
        out = BOMExpandConfigBusiness.firstLevelPriorityFilterByType(out, expandConfigMap, purpose, "");
        long version = verId == NEWEST_VERSION ? BOMVersionFilterBusiness.getTheLastVerOfMaterial(out, searchDate, "")
            : verId;
        if (version > 0L && !BOMVersionFilterBusiness.isVerEnable(version, searchDate, "")) {
            version = -1L;
        }
        out = BOMVersionFilterBusiness.versionFilter(out, version, searchDate, "");
        return featureTypeToMat(BOMExpandConfigBusiness.replaceGroupFilter(out, searchDate, ""));
    }

    /**
     * A feature-type entry (entrytype "B") becomes one row per audited, enabled material of the
     * feature type's configuration schemes (quantities stay in the entry's unit); one without a
     * feature type is dropped, one whose feature type has no scheme stays as it is.
     */
    private static List<Map<String, Object>> featureTypeToMat(List<Map<String, Object>> rows) {
        Set<Long> featureTypes = new HashSet<>();
        for (Map<String, Object> row : rows) {
            if ("B".equals(row.get("entrytype"))) {
                featureTypes.add(BOMExpandConfigBusiness.getLongValue(row.get("featuretype")));
            }
        }
        if (featureTypes.isEmpty()) {
            return rows;
        }
        Map<Long, Set<Long>> materials = BOMSearchQueryHelper.getFeatureTypeMaterials(featureTypes);
        Set<Long> all = new HashSet<>();
        materials.values().forEach(all::addAll);
        Set<Long> usable = new HashSet<>();
        for (DynamicObject m : QueryServiceHelper.query("bd_material", "id", new QFilter[] {
                new QFilter("id", "in", all), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")})) {
            usable.add(m.getLong("id"));
        }
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            long featureType = BOMExpandConfigBusiness.getLongValue(row.get("featuretype"));
            if (!"B".equals(row.get("entrytype")) || (featureType != 0L && !materials.containsKey(featureType))) {
                out.add(row);
            } else if (featureType != 0L) {
                for (Long material : materials.get(featureType)) {
                    if (usable.contains(material)) {
                        Map<String, Object> one = new HashMap<>(row);
                        one.put("entrymaterialId", material);
                        out.add(one);
                    }
                }
            }
        }
        return out;
    }

    /** Adds the levels below the first, level by level. */
    private void expand(QFilter[] allDataFilter, List<Map<String, Object>> firstList, List<Map<String, Object>> all,
            RowMeta rowMeta, Date searchDate, long replaceNo, String verConfig, Long wbsId) {
        Set<Long> allowedTypes = BOMExpandConfigBusiness.getBomType(expandConfigMap);
        int levelCount = param.getLevelCount();
        List<Map<String, Object>> parents = firstList;
        for (int level = 1; !parents.isEmpty(); level++) {
            if (level > MAX_LEVEL) {
                throw new KDBizException(ResManager.loadKDString("层级超过50层，将被判定为死循环。",
                    "BomForwardSearchBusiness_0", "mmc-pdm-formplugin"));
            }
            List<Map<String, Object>> expandable = new ArrayList<>(parents.size());
            Set<Long> mids = new HashSet<>();
            for (Map<String, Object> row : parents) {
                boolean purchased = "10040".equals(row.get("entrymaterialattr"));
                boolean deeper = level < levelCount
                    || (param.isJumpLevelExpand() && Boolean.TRUE.equals(row.get("entryisjumplevel")));
                long entryMaterial = BOMExpandConfigBusiness.getLongValue(row.get("entrymaterialId"));
                if (deeper && (param.isPurexpand() || !purchased) && entryMaterial != 0L) {
                    expandable.add(row);
                    mids.add(entryMaterial);
                }
            }
            if (mids.isEmpty()) {
                return;
            }
            QFilter material = new QFilter("materialid", "in", mids);
            List<Map<String, Object>> childRows =
                normalize(MMCUtils.parseToList(getLevelData(ArrayUtils.add(allDataFilter, material))), rowMeta);
            Map<String, List<Map<String, Object>>> byKey = new HashMap<>();
            for (Map<String, Object> child : childRows) {
                if (allowedTypes.contains(BOMExpandConfigBusiness.getLongValue(child.get("type")))) {
                    byKey.computeIfAbsent(key(child.get("materialId"), child.get("configCode"), child.get("auxproperty")),
                        k -> new ArrayList<>()).add(child);
                }
            }
            List<Map<String, Object>> next = new ArrayList<>();
            for (Map<String, Object> parent : expandable) {
                List<Map<String, Object>> candidates = byKey.get(
                    key(parent.get("entrymaterialId"), parent.get("entryConfigCode"), parent.get("entryauxproperty")));
                if (candidates != null) {
                    List<Map<String, Object>> children =
                        children(parent, candidates, level + 1, searchDate, replaceNo, verConfig, wbsId);
                    if (!children.isEmpty()) {
                        parent.put("entryversion", children.get(0).get("bomVer"));
                        next.addAll(children);
                    }
                }
            }
            all.addAll(next);
            parents = next;
        }
    }

    /** The rows of the BOM that expands the parent entry, with their quantities and paths. */
    private List<Map<String, Object>> children(Map<String, Object> parent, List<Map<String, Object>> candidates,
            int level, Date searchDate, long replaceNo, String verConfig, Long wbsId) {
        String configProperties = String.valueOf(parent.get("entryconfigproperties"));
        String purpose = "2".equals(configProperties) || "3".equals(configProperties) ? "B"
            : BOMExpandConfigBusiness.getLongValue(parent.get("entryConfigCode")) != 0L ? "C" : "A";
        long verId = "B".equals(verConfig) ? NEWEST_VERSION
            : BOMExpandConfigBusiness.getLongValue(parent.get("entryversion"));
        List<Map<String, Object>> chosen = priorityFilter(candidates, purpose, replaceNo, wbsId, verId, searchDate);
        StringBuilder levelText = new StringBuilder();
        for (int i = 1; i < level; i++) {
            levelText.append("--");
        }
        levelText.append(level);
        BigDecimal parentQty = (BigDecimal) parent.get("commonused");
        String longnumber = String.valueOf(parent.get("longnumber"));
        List<Map<String, Object>> out = new ArrayList<>(chosen.size());
        for (Map<String, Object> candidate : chosen) {
            String entryId = String.valueOf(candidate.get("entry_Id"));
            if (("-" + longnumber + "-").contains("-" + entryId + "-")) {
                DynamicObject mat = QueryServiceHelper.queryOne("bd_material", "number",
                    new QFilter[] {new QFilter("id", "=", candidate.get("materialId"))});
                throw new KDBizException(String.format(ResManager.loadKDString("目标在节点“%s”处出现死循环。",
                    "BomForwardSearchBusiness_1", "mmc-pdm-formplugin"), mat == null ? "" : mat.getString("number")));
            }
            Map<String, Object> child = new HashMap<>(candidate);
            child.put("commonused", quantity(child, parentQty));
            child.put("pcommonused", parentQty);
            child.put("bomlevel", parent.get("bomlevel") + "-" + child.get("entrySeq"));
            child.put("longnumber", longnumber + child.get("entryId"));
            child.put("randomId", parent.get("randomId") + "-" + newRandomId());
            child.put("tmpver", parent.get("tmpver"));
            child.put("level", levelText.toString());
            out.add(child);
        }
        return out;
    }

    /** The quantity of the entry for the parent quantity, by the entry's quantity type. */
    private BigDecimal quantity(Map<String, Object> row, BigDecimal parentQty) {
        BigDecimal numerator = (BigDecimal) row.get("entryqtynumerator");
        BigDecimal denominator = (BigDecimal) row.get("entryqtydenominator");
        String qtyType = (String) row.get("entryqtytype");
        BigDecimal qty;
        if ("B".equals(qtyType)) {
            qty = MMCUtils.divide(numerator, denominator);
        } else if ("C".equals(qtyType)) {
            qty = ladderQuantity(row, parentQty, numerator, denominator);
        } else {
            qty = MMCUtils.multiplyAndDivide(parentQty, numerator, denominator);
        }
        BigDecimal rate = (BigDecimal) row.get("convertrate");
        return rate == null ? qty : MMCUtils.multiply(qty, rate);
    }

    /**
     * Ladder quantity: the range of the quantity table with start ≤ parent quantity < end gives the
     * ratio (step-fixed: the ratio itself; otherwise parent quantity × ratio); without a matching
     * range the entry's own ratio applies; without a table the quantity is 1.
     */
    private BigDecimal ladderQuantity(Map<String, Object> row, BigDecimal parentQty, BigDecimal numerator,
            BigDecimal denominator) {
        String select = "entry.qtyentry.qtyentrybatchstartqty startqty,entry.qtyentry.qtyentrybatchendqty endqty,"
            + "entry.qtyentry.qtyentryisstepfix isstepfix,entry.qtyentry.qtyentryqtynumerator numerator,"
            + "entry.qtyentry.qtyentryqtydenominator denominator";
        List<DynamicObject> ranges = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(ENTITY, select,
                new QFilter[] {new QFilter("entry.id", "=", row.get("entry_Id"))})) {
            if (r.get("startqty") != null || r.get("endqty") != null) {
                ranges.add(r);
            }
        }
        if (ranges.isEmpty()) {
            return BigDecimal.ONE;
        }
        for (DynamicObject r : ranges) {
            BigDecimal start = r.getBigDecimal("startqty");
            BigDecimal end = r.getBigDecimal("endqty");
            if ((start == null || start.compareTo(parentQty) <= 0) && (end == null || end.compareTo(parentQty) > 0)) {
                row.put("entryqtynumerator", r.getBigDecimal("numerator"));
                row.put("entryqtydenominator", r.getBigDecimal("denominator"));
                return r.getBoolean("isstepfix") ? MMCUtils.divide(r.getBigDecimal("numerator"), r.getBigDecimal("denominator"))
                    : MMCUtils.multiplyAndDivide(parentQty, r.getBigDecimal("numerator"), r.getBigDecimal("denominator"));
            }
        }
        return MMCUtils.multiplyAndDivide(parentQty, numerator, denominator);
    }

    /** The rows below which no row was found. */
    private static List<Map<String, Object>> leaves(List<Map<String, Object>> rows) {
        Set<String> parentIds = new HashSet<>();
        for (Map<String, Object> row : rows) {
            String id = String.valueOf(row.get("randomId"));
            if (id.contains("-")) {
                parentIds.add(id.substring(0, id.lastIndexOf('-')));
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (!parentIds.contains(String.valueOf(row.get("randomId")))) {
                out.add(row);
            }
        }
        return out;
    }

    /** Empty ids read as 0 and empty flags as false, as the database gives them. */
    private static List<Map<String, Object>> normalize(List<Map<String, Object>> rows, RowMeta rowMeta) {
        for (Field f : rowMeta.getFields()) {
            Object empty = Long.class.equals(f.getType()) ? (Object) 0L
                : Boolean.class.equals(f.getType()) ? Boolean.FALSE : null;
            if (empty != null) {
                for (Map<String, Object> row : rows) {
                    row.putIfAbsent(f.getAlias(), empty);
                    if (row.get(f.getAlias()) == null) {
                        row.put(f.getAlias(), empty);
                    }
                }
            }
        }
        return rows;
    }

    private static String key(Object materialId, Object configCode, Object auxproperty) {
        return BOMExpandConfigBusiness.getLongValue(materialId) + "_" + BOMExpandConfigBusiness.getLongValue(configCode)
            + "_" + BOMExpandConfigBusiness.getLongValue(auxproperty);
    }

    private static String newRandomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
