package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils.ChangeLine;
import kd.mmc.pdm.business.ecoplatform.log.EffectRangeProcessLogger;

/**
 * 工单库存差异分析（BOM变更）。
 * The change lines are the rows of pdm_ecobom.entry: entrymaterialid, entryqtynumerator /
 * entryqtydenominator, entrymode (A component added, B removed, C quantity changed; any other
 * mode changes nothing). An open work-order row (pom_mftorder.treeentryentity) of a changed BOM
 * (bomid) is affected by each change line of that BOM. Its current usage of a component comes from
 * its component list (pom_mftstock with orderentryid = the row, entry stockentry: materialid,
 * qtynumerator / qtydenominator) or, while it has none, from the BOM (pdm_mftbom.entry:
 * entrymaterialid, entryqtynumerator / entryqtydenominator). After the change the usage is the
 * line's (A, C) or none (B). A difference row is made when the two differ, with the keys
 * ecobillid, ecobillno, ecoentryid (the change line), changemode, bomid, bomnumber, orderid,
 * orderbillno, orderentryid, materialid, materialnumber, orderqty, oldqty and newqty (demand =
 * order qty x usage) and diffqty (newqty - oldqty). Each difference is also a processing record of
 * EffectRangeProcessLogger.
 */
public class GetEcoEffectOrderBusiness {

    private static final GetEcoEffectOrderBusiness INSTANCE = new GetEcoEffectOrderBusiness();

    public static GetEcoEffectOrderBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * @param allBillRows  true: all rows of the selected rows' bills count
     * @param changeLines  true: allEcoBomEntryIdSet holds the change lines of the rows' change BOMs
     * @return ecoBillIdSet, childBomIdSet (the changed BOMs) and allEcoBomEntryIdSet
     */
    public Map<String, Set<Long>> getEffectAllData(Set<Long> ecoBomEntryIds, boolean allBillRows, boolean changeLines) {
        return EcoUtils.getEffectAllData(ecoBomEntryIds, allBillRows, changeLines, "pentrybom", "ecobomid",
                "pdm_ecobom", "entry", "childBomIdSet", "allEcoBomEntryIdSet");
    }

    public List<Map<String, Object>> genDiffStockData(Set<Long> childBomIds, Set<Long> ecoBillIds, Set<Long> ecoBomEntryIds, String pageId) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        if (childBomIds == null || childBomIds.isEmpty() || ecoBillIds == null || ecoBomEntryIds == null) {
            return rows;
        }
        Map<Long, List<ChangeLine>> changes = EcoUtils.getChangeLines(childBomIds, ecoBillIds, ecoBomEntryIds,
                "pentrybom", "ecobomid", "pdm_ecobom", "entry");
        List<DynamicObject[]> orderRows = EcoUtils.getOpenOrderRows("bomid", changes.keySet());
        Map<Long, Map<Long, BigDecimal>> usages = getOrderUsages(orderRows);
        Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache(changes.keySet().toArray(), "pdm_mftbom");
        EffectRangeProcessLogger logger = EffectRangeProcessLogger.get();
        for (int i = 0; i < orderRows.size(); i++) {
            DynamicObject order = orderRows.get(i)[0];
            DynamicObject orderRow = orderRows.get(i)[1];
            DynamicObject bom = boms.get(orderRow.getLong("bomid_id"));
            Map<Long, BigDecimal> usage = usages.get(orderRow.getLong("id"));
            if (usage == null) {
                usage = getUsage(bom == null ? null : bom.getDynamicObjectCollection("entry"), "entrymaterialid",
                        "entryqtynumerator", "entryqtydenominator");
            }
            BigDecimal orderQty = orderRow.getBigDecimal("qty") == null ? BigDecimal.ZERO : orderRow.getBigDecimal("qty");
            for (ChangeLine change : changes.get(orderRow.getLong("bomid_id"))) {
                String mode = change.getMode();
                if (!"A".equals(mode) && !"B".equals(mode) && !"C".equals(mode)) {
                    continue;
                }
                long materialId = change.line.getLong("entrymaterialid_id");
                BigDecimal oldUsage = usage.getOrDefault(materialId, BigDecimal.ZERO);
                BigDecimal newUsage = "B".equals(mode) ? BigDecimal.ZERO : EcoUtils.ratio(
                        change.line.getBigDecimal("entryqtynumerator"), change.line.getBigDecimal("entryqtydenominator"));
                if (oldUsage.compareTo(newUsage) == 0) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>(16);
                row.put("ecobillid", change.billId);
                row.put("ecobillno", change.billNo);
                row.put("ecoentryid", change.getId());
                row.put("changemode", mode);
                row.put("bomid", orderRow.getLong("bomid_id"));
                row.put("bomnumber", bom == null ? null : bom.getString("number"));
                row.put("orderid", order.getLong("id"));
                row.put("orderbillno", order.getString("billno"));
                row.put("orderentryid", orderRow.getLong("id"));
                row.put("materialid", materialId);
                row.put("materialnumber", change.line.getString("entrymaterialid.number"));
                row.put("orderqty", orderQty);
                BigDecimal oldQty = orderQty.multiply(oldUsage);
                BigDecimal newQty = orderQty.multiply(newUsage);
                row.put("oldqty", oldQty);
                row.put("newqty", newQty);
                row.put("diffqty", newQty.subtract(oldQty));
                rows.add(row);
                logger.record(change.billId, change.getId(), EcoUtils.MFT_ORDER, order.getLong("id"), orderRow.getLong("id"),
                        mode + " " + row.get("materialnumber") + ": " + oldQty.toPlainString() + " -> " + newQty.toPlainString());
            }
            EcoUtils.putProgress(pageId, i + 1, orderRows.size());
        }
        logger.flush();
        return rows;
    }

    /** The component usages of the order rows that have a component list, by order row id. */
    private Map<Long, Map<Long, BigDecimal>> getOrderUsages(List<DynamicObject[]> orderRows) {
        Map<Long, Map<Long, BigDecimal>> usages = new HashMap<>(16);
        List<Long> rowIds = new ArrayList<>(orderRows.size());
        for (DynamicObject[] r : orderRows) {
            rowIds.add(r[1].getLong("id"));
        }
        if (rowIds.isEmpty()) {
            return usages;
        }
        for (DynamicObject stock : BusinessDataServiceHelper.load("pom_mftstock", "id",
                new QFilter[]{new QFilter("orderentryid", "in", rowIds)})) {
            usages.put(stock.getLong("orderentryid"), getUsage(stock.getDynamicObjectCollection("stockentry"),
                    "materialid", "qtynumerator", "qtydenominator"));
        }
        return usages;
    }

    private static Map<Long, BigDecimal> getUsage(List<DynamicObject> entries, String material, String numerator, String denominator) {
        Map<Long, BigDecimal> usage = new HashMap<>(16);
        if (entries != null) {
            for (DynamicObject e : entries) {
                usage.merge(e.getLong(material + "_id"), EcoUtils.ratio(e.getBigDecimal(numerator), e.getBigDecimal(denominator)), BigDecimal::add);
            }
        }
        return usage;
    }
}
