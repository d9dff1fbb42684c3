/*
 * Runs one batch BOM query row and packages the resulting dataset as JSON. exec chooses backSearch
 * or forwardSearch by querytype. Each of them builds the approved, enabled, date-valid and
 * organisation filters and calls the backward or forward business class. toJson turns the
 * dataset's columns and rows into the result. An exception becomes success false with a message
 * rather than propagating. The cache write follows in both cases.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.batch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * BOM批量正反查：一行查询的计算。
 * <p>
 * exec takes one row's parameter map (querytype "bombatchforwardsearch" or "bombatchbacksearch")
 * and explodes (BomForwardSearchBusiness) or searches where used (BomBackwardSearchBusiness) with
 * the same filters as the single forward and back search reports. The result is a JSON object:
 * success, message, fields (name and type of each column) and rows (one map per row). With
 * cacheredis "true" it is also kept in the cache under querytype + "_" + uuid, where the report
 * reads it back (getCacheResult). The map may have passed through a task queue as JSON, so its
 * values are read leniently.
 */
public class BomBatchSearchImpl {

    private static final Log logger = LogFactory.getLog(BomBatchSearchImpl.class);
    /**
     * The shared instance keeps no state of its own; every field of the class is a static
     * constant.
     */
    private static final BomBatchSearchImpl INSTANCE = new BomBatchSearchImpl();
    private static final String CACHE_REGION = "pdm_bombatchsearch";
    private static final String CACHE_FIELD = "result";

    public static BomBatchSearchImpl getInstance() {
        return INSTANCE;
    }

    public JSONObject exec(Map<String, Object> p) {
        String queryType = str(p.get("querytype"));
        JSONObject result = new JSONObject();
        try {
            // Any querytype other than "bombatchbacksearch", a missing one included, runs the
            // forward search.
            DataSet set = "bombatchbacksearch".equals(queryType) ? backSearch(p) : forwardSearch(p);
            toJson(set, result);
            result.put("success", Boolean.TRUE);
        } catch (Exception e) {
            logger.error("BomBatchSearchImpl.exec", e);
            result.put("success", Boolean.FALSE);
            // The exception's text from PlatformUtils is used only when the exception carries no
            // message.
            result.put("message", e.getMessage() == null ? PlatformUtils.getExceptionString(e) : e.getMessage());
        }
        // Runs after the try block, so a failed run is cached as well; WriteMapNullValue keeps
        // keys whose value is null in the stored text.
        if ("true".equals(str(p.get("cacheredis")))) {
            // Example: querytype "bombatchforwardsearch" with uuid "u1" is stored under
            // "bombatchforwardsearch_u1"; a missing uuid gives "bombatchforwardsearch_".
            cache().put(queryType + "_" + str(p.get("uuid")), CACHE_FIELD,
                JSON.toJSONString(result, SerializerFeature.WriteMapNullValue));
        }
        return result;
    }

    /** The result kept under the key (querytype + "_" + uuid), or null. */
    public static JSONObject getCacheResult(String key) {
        // Null when nothing has been stored under the key.
        String json = cache().get(key, CACHE_FIELD);
        return json == null ? null : JSON.parseObject(json);
    }

    private static DistributeSessionlessCache cache() {
        // Looked up on each call; writer and reader meet only through this region name and the
        // key.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
    }

    private DataSet forwardSearch(Map<String, Object> p) {
        long orgId = lng(p.get("orgid"));
        long materialId = lng(p.get("materialid"));
        long bomVerId = lng(p.get("bomversionid"));
        long configcodeId = lng(p.get("configurecodeid"));
        long expandConfigId = lng(p.get("bomexpandConfigId"));
        // Autoboxed from lng, so a missing wbsid becomes 0, not null.
        Long wbsId = lng(p.get("wbsid"));
        // searchdate is read as epoch milliseconds; a missing value gives 0, which is the epoch
        // itself.
        Date searchDate = new Date(lng(p.get("searchdate")));
        String showtype = str(p.get("showtype"));
        String configproperties = str(p.get("configproperties"));

        // An expand-setting id of 0 means no setting object, and -1 is passed to
        // getBomExpandConfig in that case.
        DynamicObject expandConfig = expandConfigId == 0L ? null
            : BusinessDataServiceHelper.loadSingleFromCache(expandConfigId, "pdm_bomexpandconfig");
        Map<String, TreeMap<Integer, Object>> bomExpandMap =
            BOMExpandConfigBusiness.getBomExpandConfig(expandConfigId == 0L ? -1L : expandConfigId);
        DynamicObject matObj = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material",
            "id,configproperties,isvariant,relconfigmaterial");
        String purpose = BOMExpandConfigBusiness.getPurPose(matObj, null, configcodeId);
        String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
        Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purpose);

        QFilter version = new QFilter("version", "=", bomVerId);
        // A chosen version that is not enabled on the search date is replaced by -1, so the filter
        // no longer selects that version.
        if (bomVerId != 0L && !BOMVersionFilterBusiness.isVerEnable(bomVerId, searchDate, "")) {
            version = new QFilter("version", "=", -1L);
        }
        // Approved (status C), enabled, entry valid on the search date and visible to the
        // organisation. These are passed on separately, without the type, material and version
        // filters that go only into globalDataFilter.
        QFilter[] allDataFilter = new QFilter[] {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
            new QFilter("entry.entryvaliddate", "<=", searchDate), new QFilter("entry.entryinvaliddate", ">=", searchDate),
            BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId)};
        // When isshowreplace is true, entries flagged as replacements are filtered out.
        if (bool(p.get("isshowreplace"))) {
            allDataFilter = (QFilter[]) ArrayUtils.add(allDataFilter, new QFilter("entry.entryisreplace", "=", false));
        }
        QFilter[] globalDataFilter = (QFilter[]) ArrayUtils.add(allDataFilter, new QFilter("type", "in", bomTypeSet));
        globalDataFilter = (QFilter[]) ArrayUtils.add(globalDataFilter, new QFilter("materialid", "=", materialId));
        // The version filter applies when a version is chosen or when the expand setting's version
        // rule is "A". With "A" and no version chosen, it filters on version 0.
        if (bomVerId != 0L || "A".equals(verConfig)) {
            globalDataFilter = (QFilter[]) ArrayUtils.add(globalDataFilter, version);
        }
        // The configuration code filter applies only with a non-zero code and a configproperties
        // value that is neither empty nor "1". That value comes from the parameter map, not from
        // the loaded material.
        if (configcodeId != 0L && !"".equals(configproperties) && !"1".equals(configproperties)) {
            globalDataFilter = (QFilter[]) ArrayUtils.add(globalDataFilter,
                new QFilter("configuredcode", "=", configcodeId));
        }

        BomForwardSearchBusinessParam param = new BomForwardSearchBusinessParam();
        param.setIsLeaf("false");
        param.setDemandCount(dec(p.get("demandcount")));
        param.setIssuperbom(false);
        param.setBomExpandConfig(expandConfig);
        param.setPurexpand(bool(p.get("purchaseexpand")));
        param.setPurpose(purpose);
        // An absent levelcount gives 0 here, which replaces the param's default of 30.
        param.setLevelCount((int) lng(p.get("levelcount")));
        param.setJumpLevelExpand(bool(p.get("jumplevelexpand")));
        param.setExpandCoByproduct(bool(p.get("expandbycoproduct")));
        param.setIsexpandbyroutebom(false);
        param.setTopOrgId(orgId);
        param.setSearchDate(searchDate);
        param.setConfigcodeid(configcodeId);
        param.setMaterialId(materialId);
        param.setVersionId(bomVerId);
        param.setWbsId(wbsId);
        // insteadnumid goes both into the param and into getDataSet's argument list.
        param.setReplaceNo(lng(p.get("insteadnumid")));
        param.setShowtype(showtype);
        param.setTopQuery(true);
        return new BomForwardSearchBusiness(param).getDataSet(allDataFilter, globalDataFilter, showtype,
            bool(p.get("isshowlast")), searchDate, lng(p.get("insteadnumid")), "", verConfig, bomVerId, wbsId, true);
    }

    private DataSet backSearch(Map<String, Object> p) {
        long orgId = lng(p.get("orgid"));
        long materialId = lng(p.get("materialid"));
        long featureTypeId = lng(p.get("featuretypeid"));
        long versionId = lng(p.get("bomversionid"));
        long expandConfigId = lng(p.get("bomexpandConfigId"));
        Long wbsId = lng(p.get("wbsid"));
        Date searchDate = new Date(lng(p.get("searchdate")));

        DynamicObject expandConfig = expandConfigId == 0L ? null
            : BusinessDataServiceHelper.loadSingleFromCache(expandConfigId, "pdm_bomexpandconfig");
        // The backward search uses every BOM type of the expand setting, not only the types of a
        // purpose as the forward search does.
        Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomType(
            BOMExpandConfigBusiness.getBomExpandConfig(expandConfigId == 0L ? -1L : expandConfigId));
        // Here versionId itself becomes -1, so both the entry version filter and getDataSet see
        // -1.
        if (versionId != 0L && !BOMVersionFilterBusiness.isVerEnable(versionId, searchDate, "")) {
            versionId = -1L;
        }
        QFilter[] allDataFilter = new QFilter[] {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
            new QFilter("entry.entryvaliddate", "<=", searchDate), new QFilter("entry.entryinvaliddate", ">=", searchDate),
            new QFilter("type", "in", bomTypeSet), BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId)};
        BomBackwardSearchBusiness business = new BomBackwardSearchBusiness("false", dec(p.get("demandcount")), false,
            (int) lng(p.get("levelcount")), expandConfig);

        Set<Long> matIdSet = new HashSet<>(16);
        Set<Long> featureTypeSet = new HashSet<>(16);
        // A material adds its feature types, and a feature type adds its materials, so either key
        // alone fills both sets.
        if (materialId != 0L) {
            matIdSet.add(materialId);
            featureTypeSet.addAll(business.getFeatureTypeByMat(matIdSet));
        }
        if (featureTypeId != 0L) {
            featureTypeSet.add(featureTypeId);
            matIdSet.addAll(business.getFeatureTypeByMat(featureTypeId));
        }
        // Without a material, the entry material filter is on -1 instead of 0.
        QFilter[] matDataFilter = (QFilter[]) ArrayUtils.add(allDataFilter,
            new QFilter("entry.entrymaterialid", "=", materialId == 0L ? -1L : materialId));
        // The entry version filter is added even when versionId is 0 or -1.
        matDataFilter = (QFilter[]) ArrayUtils.add(matDataFilter, new QFilter("entry.entryversion", "=", versionId));
        // The clone keeps featureDataFilter's array apart from allDataFilter. An empty
        // feature-type set gives a filter on entry id -1 instead of an empty "in" list.
        QFilter[] featureDataFilter = (QFilter[]) ArrayUtils.add(allDataFilter.clone(), featureTypeSet.isEmpty()
            ? new QFilter("entry.id", "=", -1L) : new QFilter("entry.featuretype", "in", featureTypeSet));
        DataSet set = business.getDataSet(allDataFilter, matDataFilter, featureDataFilter, str(p.get("showtype")),
            false, searchDate, lng(p.get("insteadnumid")), "", true, matIdSet, versionId, wbsId);
        // the report names the BOM of a row bomId
        return set.getRowMeta().getFieldIndex("id", false) < 0 ? set : set.addField("id", "bomId");
    }

    private static void toJson(DataSet set, JSONObject result) {
        List<Map<String, Object>> fields = new ArrayList<>();
        // Each field's alias becomes name and the simple name of its Java type becomes type, for
        // example Long; a field without a type reads Object.
        for (Field f : set.getRowMeta().getFields()) {
            Map<String, Object> field = new LinkedHashMap<>(4);
            field.put("name", f.getAlias());
            field.put("type", f.getType() == null ? Object.class.getSimpleName() : f.getType().getSimpleName());
            fields.add(field);
        }
        result.put("fields", fields);
        result.put("rows", MMCUtils.parseToList(set));
    }

    private static String str(Object v) {
        return v == null ? "" : v.toString();
    }

    /**
     * Numbers are truncated to long. Text goes through BigDecimal, so "12.9" gives 12 and "1e3"
     * gives 1000. Null or blank gives 0, and other text throws NumberFormatException.
     */
    private static long lng(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    private static boolean bool(Object v) {
        // True for Boolean true, for "true" in any letter case, or for "1"; anything else, null
        // included, is false.
        return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(str(v)) || "1".equals(str(v));
    }

    private static BigDecimal dec(Object v) {
        // Null or blank gives 1, not 0; text that is not a number throws NumberFormatException.
        return v == null || str(v).trim().isEmpty() ? BigDecimal.ONE : new BigDecimal(str(v).trim());
    }
}
