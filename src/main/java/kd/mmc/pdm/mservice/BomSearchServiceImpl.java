/*
 * Runs a route-aware BOM explosion as one JSON-in, JSON-out call. bomExpandByRoute parses the
 * request and stores the result. expandByRoute validates the parameters, resolves the top material
 * and builds the filters for BomForwardSearchBusiness. joinRoutes then places route operations,
 * from routeOf and operationRows, between the exploded rows. The class holds no state between
 * calls; results are handed over only through the distributed cache, keyed by the returned
 * dataKey. Business and runtime exceptions are caught and turned into the reply instead of being
 * thrown to the caller.
 */
package kd.mmc.pdm.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * BOM查询服务：按工艺路线展开BOM。
 * <p>
 * bomExpandByRoute takes a JSON array with one parameter object (org, bomId, routeId, materialid,
 * expandConfig, purexpand, num, searchDate, version, wbs, configcode, replaceno, routeversion,
 * routereplace, routewbs, auxproperty; ids, 0 for empty). The BOM of the material (or of the given
 * BOM, or of the given route's material) is exploded over all levels by BomForwardSearchBusiness
 * (show type "A"). Before the entry rows of each BOM come the operations of its material's route
 * (pdm_route, audited and enabled, the main route first): one row per operation with the BOM's
 * header columns and routeid, processentryid, operationno, operationdesc, proMatId. The entry rows
 * carry the route of their BOM (routeid, proMatId). The route of the top material follows the
 * route filters (route, route version, route replacement number, route WBS). The rows go as a JSON
 * array (every row with the same keys) into the distributed cache region "mmc-fmm-bomsearch"
 * under the returned dataKey. The reply is a JSON array whose element holds success ("true" or
 * "false"), msg and errorMsg (the reason of a failure) and dataKey.
 */
public class BomSearchServiceImpl {

    private static final Log logger = LogFactory.getLog(BomSearchServiceImpl.class);

    /**
     * Callers read the stored rows from this region, using the dataKey that the reply carries.
     */
    public static final String CACHE_REGION = "mmc-fmm-bomsearch";

    /** Expansion over all levels: the explosion's own limit against loops. */
    private static final int ALL_LEVELS = 50;

    /** The columns that an operation row takes from the first entry row of its BOM. */
    private static final String[] HEADER_FIELDS = {"id", "createorg", "number", "type", "bomVer", "replaceno",
        "newreplaceno", "wbs", "materialId", "configCode", "auxproperty", "level", "tmpver", "pcommonused",
        "copentrytype"};

    public String bomExpandByRoute(String jsonArray) {
        JSONObject reply = new JSONObject(new LinkedHashMap<>());
        try {
            // A malformed string makes fastjson throw a runtime exception, which the second catch
            // turns into errorMsg; only the first element of the array is ever used.
            JSONArray params = JSON.parseArray(jsonArray);
            if (params == null || params.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有展开参数。", "BomSearchServiceImpl_0",
                    "mmc-pdm-formplugin"));
            }
            List<Map<String, Object>> rows = expandByRoute(params.getJSONObject(0));
            // The random UUID gives every call its own cache entry, so concurrent requests do not
            // overwrite each other's rows.
            String dataKey = "bomExpandByRoute_" + UUID.randomUUID();
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION)
                .put(dataKey, JSON.toJSONString(rows, SerializerFeature.WriteMapNullValue));
            reply.put("success", "true");
            reply.put("msg", "");
            reply.put("errorMsg", "");
            reply.put("dataKey", dataKey);
        } catch (KDBizException e) {
            reply.put("success", "false");
            reply.put("msg", e.getMessage());
            reply.put("errorMsg", "");
        } catch (RuntimeException e) {
            logger.error(e);
            reply.put("success", "false");
            reply.put("msg", "");
            reply.put("errorMsg", String.valueOf(e));
        }
        JSONArray out = new JSONArray();
        out.add(reply);
        return out.toJSONString();
    }

    private List<Map<String, Object>> expandByRoute(JSONObject p) {
        // getLongValue yields 0 for a missing key, so 0 means "not given" for every id read below.
        long orgId = p.getLongValue("org");
        Date searchDate = p.getDate("searchDate");
        BigDecimal num = p.getBigDecimal("num");
        long expandConfigId = p.getLongValue("expandConfig");
        if (orgId == 0L) {
            throw bizError("请填写使用组织。", "BomSearchServiceImpl_1");
        }
        if (searchDate == null) {
            throw bizError("请填写查询时间。", "BomSearchServiceImpl_2");
        }
        if (expandConfigId == 0L) {
            throw bizError("请填写BOM展开设置。", "BomSearchServiceImpl_3");
        }
        if (num == null || num.signum() <= 0) {
            throw bizError("需求数量必须大于0。", "BomSearchServiceImpl_4");
        }
        long bomId = p.getLongValue("bomId");
        long routeId = p.getLongValue("routeId");
        long materialId = p.getLongValue("materialid");
        long versionId = p.getLongValue("version");
        long configCodeId = p.getLongValue("configcode");
        long auxpropertyId = p.getLongValue("auxproperty");
        // A given BOM wins over the material parameter: its own materialid replaces it. Only when
        // both are 0 is the material taken from the route. An unknown route leaves 0, which then
        // fails the check below.
        if (bomId != 0L) {
            DynamicObject bom = QueryServiceHelper.queryOne("pdm_mftbom", "id,materialid",
                new QFilter[] {new QFilter("id", "=", bomId)});
            if (bom == null) {
                throw bizError("所选BOM不存在。", "BomSearchServiceImpl_5");
            }
            materialId = bom.getLong("materialid");
        } else if (materialId == 0L && routeId != 0L) {
            DynamicObject route = QueryServiceHelper.queryOne("pdm_route", "id,material",
                new QFilter[] {new QFilter("id", "=", routeId)});
            materialId = route == null ? 0L : route.getLong("material");
        }
        if (materialId == 0L) {
            throw bizError("请填写物料、BOM编码或工艺路线编码。", "BomSearchServiceImpl_6");
        }

        DynamicObject expandConfig = BusinessDataServiceHelper.loadSingleFromCache(expandConfigId, "pdm_bomexpandconfig");
        Map<String, TreeMap<Integer, Object>> configMap = BOMExpandConfigBusiness.getBomExpandConfig(expandConfigId);
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material",
            "id,configproperties,isvariant,relconfigmaterial");
        String purpose = BOMExpandConfigBusiness.getPurPose(material, null, configCodeId);
        String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(configMap);

        QFilter[] allDataFilter = new QFilter[] {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
            new QFilter("entry.entryvaliddate", "<=", searchDate), new QFilter("entry.entryinvaliddate", ">=", searchDate),
            BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId)};
        // first copies the common filters and adds the ones for the top material (BOM types of the
        // purpose, material, and optionally BOM, version, configured code and auxiliary property);
        // both arrays go to the explosion.
        List<QFilter> first = new ArrayList<>(List.of(allDataFilter));
        first.add(new QFilter("type", "in", BOMExpandConfigBusiness.getBomTypeOfPurpose(configMap, purpose)));
        first.add(new QFilter("materialid", "=", materialId));
        if (bomId != 0L) {
            first.add(new QFilter("id", "=", bomId));
        }
        // The version filter applies when a version is given or the expand version setting is "A".
        // Examples: version 0 with setting "A" filters version = 0; version 5 that is enabled on
        // the search date filters 5; version 5 that is not enabled filters -1.
        if (versionId != 0L || "A".equals(verConfig)) {
            boolean enabled = versionId != 0L && BOMVersionFilterBusiness.isVerEnable(versionId, searchDate, "");
            first.add(new QFilter("version", "=", enabled || versionId == 0L ? versionId : -1L));
        }
        if (configCodeId != 0L) {
            first.add(new QFilter("configuredcode", "=", configCodeId));
        }
        if (auxpropertyId != 0L) {
            first.add(new QFilter("auxproperty", "=", auxpropertyId));
        }
        long wbsId = p.getLongValue("wbs");

        BomForwardSearchBusinessParam param = new BomForwardSearchBusinessParam();
        param.setIsLeaf("false");
        param.setDemandCount(num);
        param.setBomExpandConfig(expandConfig);
        param.setPurexpand(p.getBooleanValue("purexpand"));
        param.setPurpose(purpose);
        param.setLevelCount(ALL_LEVELS);
        param.setIsexpandbyroutebom(true);
        param.setTopOrgId(orgId);
        param.setSearchDate(searchDate);
        param.setConfigcodeid(configCodeId);
        param.setMaterialId(materialId);
        param.setVersionId(versionId);
        // A WBS of 0 is passed as null rather than as an id.
        param.setWbsId(wbsId == 0L ? null : wbsId);
        param.setReplaceNo(p.getLongValue("replaceno"));
        param.setShowtype("A");
        param.setTopQuery(true);
        DataSet set = new BomForwardSearchBusiness(param).getDataSet(allDataFilter, first.toArray(new QFilter[0]), "A",
            false, searchDate, p.getLongValue("replaceno"), "", verConfig, versionId, param.getWbsId(), true);
        // The rows are copied into maps before the set is closed, so the DataSet is not needed
        // after this point.
        List<Map<String, Object>> bomRows = MMCUtils.parseToList(set);
        set.close();

        // Only route filters with a non-zero id are added; routeOf applies them only to the top
        // material's route.
        List<QFilter> topRoute = new ArrayList<>();
        addIfSet(topRoute, "id", routeId);
        addIfSet(topRoute, "routeversion", p.getLongValue("routeversion"));
        addIfSet(topRoute, "replaceno", p.getLongValue("routereplace"));
        addIfSet(topRoute, "wbs", p.getLongValue("routewbs"));
        return joinRoutes(bomRows, materialId, orgId, topRoute);
    }

    /** The operation rows of each BOM's route before its entry rows; the entry rows get the route. */
    private List<Map<String, Object>> joinRoutes(List<Map<String, Object>> bomRows, long topMaterialId, long orgId,
            List<QFilter> topRoute) {
        // When nothing explodes, the result is just the top material's operations. Each operation
        // row then carries materialId and the route columns, because the template map holds only
        // materialId.
        if (bomRows.isEmpty()) {
            Map<String, Object> top = new HashMap<>();
            top.put("materialId", topMaterialId);
            return operationRows(top, routeOf(topMaterialId, orgId, topRoute));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        // Routes are cached per material, so each material's route is queried once, using the
        // filters that apply to the first row where it appears.
        Map<Long, List<DynamicObject>> routes = new HashMap<>();
        Set<String> boms = new HashSet<>();
        for (Map<String, Object> row : bomRows) {
            long materialId = BOMExpandConfigBusiness.getLongValue(row.get("materialId"));
            String randomId = String.valueOf(row.get("randomId"));
            // The parent key is randomId up to its last '-'. Example: "1-2" gives "1", and "1"
            // gives "", which marks a top-level row that gets the top route filters.
            String parent = randomId.contains("-") ? randomId.substring(0, randomId.lastIndexOf('-')) : "";
            List<DynamicObject> route = routes.computeIfAbsent(materialId,
                m -> routeOf(m, orgId, parent.isEmpty() ? topRoute : List.of()));
            // Set.add is true only for the first row of each parent. Example: rows "1", "2",
            // "1-1", "1-2" emit operations before "1" (parent "") and before "1-1" (parent "1").
            if (boms.add(parent)) {
                out.addAll(operationRows(row, route));
            }
            // Route columns coming from the explosion are cleared first, so an entry row keeps
            // only the route chosen here, or none when the material has no route.
            for (String f : BomForwardSearchBusiness.ROUTE_FIELDS) {
                row.put(f, null);
            }
            if (!route.isEmpty()) {
                // All operations in route share one route id, so the first one stands for the
                // route.
                row.put("routeid", route.get(0).getLong("id"));
                row.put("proMatId", materialId);
            }
            out.add(row);
        }
        return out;
    }

    private static List<Map<String, Object>> operationRows(Map<String, Object> firstEntry, List<DynamicObject> route) {
        List<Map<String, Object>> out = new ArrayList<>(route.size());
        // Only the header columns keep their values. Every other key of the entry row is still
        // copied, as null, so operation rows have the same keys as entry rows.
        Set<String> header = Set.of(HEADER_FIELDS);
        for (DynamicObject op : route) {
            Map<String, Object> row = new HashMap<>();
            for (Map.Entry<String, Object> e : firstEntry.entrySet()) {
                row.put(e.getKey(), header.contains(e.getKey()) ? e.getValue() : null);
            }
            for (String f : BomForwardSearchBusiness.ROUTE_FIELDS) {
                row.put(f, null);
            }
            row.put("routeid", op.getLong("id"));
            row.put("processentryid", op.getLong("processentryid"));
            row.put("operationno", op.getString("operationno"));
            row.put("operationdesc", op.getString("operationdesc"));
            row.put("proMatId", firstEntry.get("materialId"));
            out.add(row);
        }
        return out;
    }

    /**
     * The operations (by sequence) of the material's route: audited, enabled, of the org, within the
     * given filters; of several, the main route, then the lowest number.
     */
    private static List<DynamicObject> routeOf(long materialId, long orgId, List<QFilter> filters) {
        // The caller's list is copied because it may be the shared topRoute list or an immutable
        // empty list.
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("material", "=", materialId));
        all.add(new QFilter("status", "=", "C"));
        all.add(new QFilter("enable", "=", "1"));
        all.add(BaseDataServiceHelper.getBaseDataFilter("pdm_route", orgId));
        // The query returns one row per operation, with the route columns repeated on each row.
        DynamicObjectCollection ops = QueryServiceHelper.query("pdm_route",
            "id,number,ismainprocess,processentry.id processentryid,processentry.seq seq,"
                + "processentry.oprno operationno,processentry.operationdesc operationdesc",
            all.toArray(new QFilter[0]));
        List<DynamicObject> chosen = new ArrayList<>();
        // Rows with processentryid 0 are skipped. The ordering puts main routes first, since false
        // sorts before true, then the lowest number as a string. Example: main route "002" beats
        // non-main route "001". Every operation row of the winning route id is then collected.
        ops.stream().filter(o -> o.getLong("processentryid") != 0L)
            .min(Comparator.comparing((DynamicObject o) -> !o.getBoolean("ismainprocess"))
                .thenComparing(o -> o.getString("number")))
            .ifPresent(r -> ops.stream().filter(o -> o.getLong("id") == r.getLong("id")).forEach(chosen::add));
        // Operations come back in their sequence order. The list is empty when no route with
        // operations matches.
        chosen.sort(Comparator.comparingInt(o -> o.getInt("seq")));
        return chosen;
    }

    private static void addIfSet(List<QFilter> filters, String field, long id) {
        if (id != 0L) {
            filters.add(new QFilter(field, "=", id));
        }
    }

    /**
     * The text is resolved through ResManager with the given key before it is wrapped in the
     * exception.
     */
    private static KDBizException bizError(String text, String key) {
        return new KDBizException(ResManager.loadKDString(text, key, "mmc-pdm-formplugin"));
    }
}
