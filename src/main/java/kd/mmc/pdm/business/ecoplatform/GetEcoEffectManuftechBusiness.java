package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils.ChangeLine;
import kd.mmc.pdm.business.ecoplatform.log.EffectRangeProcessLogger;

/**
 * 工单工艺差异分析（工艺路线变更）。
 * The change lines are the rows of pdm_ecoroute.processentry: oprno, operationdesc, worktime,
 * entrymode (A operation added, B removed, C changed; any other mode changes nothing). An open
 * work-order row (pom_mftorder.treeentryentity) of a changed route (routeid) is affected by each
 * change line of that route. Its current operation with the line's oprno comes from its operation
 * plan (sfc_manftech with orderentryid = the row, entry oprentryentity: oprno, operationdesc,
 * worktime) or, while it has none, from the route (pdm_route.processentry). After the change the
 * operation is the line's (A, C) or none (B). A difference row is made when the two differ, with
 * the keys ecobillid, ecobillno, ecoentryid (the change line), changemode, routeid, routenumber,
 * orderid, orderbillno, orderentryid, oprno, oldoperationdesc, newoperationdesc, oldworktime and
 * newworktime (null, and so left out of the JSON, where there is no operation). Each difference
 * is also a processing record of EffectRangeProcessLogger.
 */
public class GetEcoEffectManuftechBusiness {

    private static final GetEcoEffectManuftechBusiness INSTANCE = new GetEcoEffectManuftechBusiness();

    public static GetEcoEffectManuftechBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * @param allBillRows  true: all rows of the selected rows' bills count
     * @param changeLines  true: allEcoRouteEntryIdSet holds the change lines of the rows' change routes
     * @return ecoBillIdSet, routeIdSet (the changed routes) and allEcoRouteEntryIdSet
     */
    public Map<String, Set<Long>> getEffectAllData(Set<Long> ecoRouteEntryIds, boolean allBillRows, boolean changeLines) {
        return EcoUtils.getEffectAllData(ecoRouteEntryIds, allBillRows, changeLines, "pentryroute", "ecorouteid",
                "pdm_ecoroute", "processentry", "routeIdSet", "allEcoRouteEntryIdSet");
    }

    public List<Map<String, Object>> genDiffManuftechData(Set<Long> routeIds, Set<Long> ecoBillIds, Set<Long> ecoRouteEntryIds, String pageId) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        if (routeIds == null || routeIds.isEmpty() || ecoBillIds == null || ecoRouteEntryIds == null) {
            return rows;
        }
        Map<Long, List<ChangeLine>> changes = EcoUtils.getChangeLines(routeIds, ecoBillIds, ecoRouteEntryIds,
                "pentryroute", "ecorouteid", "pdm_ecoroute", "processentry");
        List<DynamicObject[]> orderRows = EcoUtils.getOpenOrderRows("routeid", changes.keySet());
        Map<Long, Map<String, DynamicObject>> plans = getOrderOperations(orderRows);
        Map<Object, DynamicObject> routes = BusinessDataServiceHelper.loadFromCache(changes.keySet().toArray(), "pdm_route");
        EffectRangeProcessLogger logger = EffectRangeProcessLogger.get();
        for (int i = 0; i < orderRows.size(); i++) {
            DynamicObject order = orderRows.get(i)[0];
            DynamicObject orderRow = orderRows.get(i)[1];
            DynamicObject route = routes.get(orderRow.getLong("routeid_id"));
            Map<String, DynamicObject> operations = plans.get(orderRow.getLong("id"));
            if (operations == null) {
                operations = byOprNo(route == null ? null : route.getDynamicObjectCollection("processentry"));
            }
            for (ChangeLine change : changes.get(orderRow.getLong("routeid_id"))) {
                String mode = change.getMode();
                if (!"A".equals(mode) && !"B".equals(mode) && !"C".equals(mode)) {
                    continue;
                }
                String oprNo = change.line.getString("oprno");
                DynamicObject old = operations.get(oprNo);
                DynamicObject neu = "B".equals(mode) ? null : change.line;
                if (sameOperation(old, neu)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>(16);
                row.put("ecobillid", change.billId);
                row.put("ecobillno", change.billNo);
                row.put("ecoentryid", change.getId());
                row.put("changemode", mode);
                row.put("routeid", orderRow.getLong("routeid_id"));
                row.put("routenumber", route == null ? null : route.getString("number"));
                row.put("orderid", order.getLong("id"));
                row.put("orderbillno", order.getString("billno"));
                row.put("orderentryid", orderRow.getLong("id"));
                row.put("oprno", oprNo);
                row.put("oldoperationdesc", old == null ? null : old.getString("operationdesc"));
                row.put("newoperationdesc", neu == null ? null : neu.getString("operationdesc"));
                row.put("oldworktime", old == null ? null : old.getBigDecimal("worktime"));
                row.put("newworktime", neu == null ? null : neu.getBigDecimal("worktime"));
                rows.add(row);
                logger.record(change.billId, change.getId(), EcoUtils.MFT_ORDER, order.getLong("id"), orderRow.getLong("id"),
                        mode + " " + oprNo + ": " + row.get("oldoperationdesc") + " -> " + row.get("newoperationdesc"));
            }
            EcoUtils.putProgress(pageId, i + 1, orderRows.size());
        }
        logger.flush();
        return rows;
    }

    /** Whether both are absent, or both have the same description and work time. */
    private static boolean sameOperation(DynamicObject a, DynamicObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal ta = a.getBigDecimal("worktime") == null ? BigDecimal.ZERO : a.getBigDecimal("worktime");
        BigDecimal tb = b.getBigDecimal("worktime") == null ? BigDecimal.ZERO : b.getBigDecimal("worktime");
        return Objects.equals(a.getString("operationdesc"), b.getString("operationdesc")) && ta.compareTo(tb) == 0;
    }

    /** The operations of the order rows that have an operation plan, by order row id and oprno. */
    private Map<Long, Map<String, DynamicObject>> getOrderOperations(List<DynamicObject[]> orderRows) {
        Map<Long, Map<String, DynamicObject>> plans = new HashMap<>(16);
        List<Long> rowIds = new ArrayList<>(orderRows.size());
        for (DynamicObject[] r : orderRows) {
            rowIds.add(r[1].getLong("id"));
        }
        if (rowIds.isEmpty()) {
            return plans;
        }
        for (DynamicObject plan : BusinessDataServiceHelper.load("sfc_manftech", "id",
                new QFilter[]{new QFilter("orderentryid", "in", rowIds)})) {
            plans.put(plan.getLong("orderentryid"), byOprNo(plan.getDynamicObjectCollection("oprentryentity")));
        }
        return plans;
    }

    private static Map<String, DynamicObject> byOprNo(List<DynamicObject> operations) {
        Map<String, DynamicObject> map = new HashMap<>(16);
        if (operations != null) {
            for (DynamicObject op : operations) {
                map.put(op.getString("oprno"), op);
            }
        }
        return map;
    }
}
