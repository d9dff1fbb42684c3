/*
 * Helpers of the engineering change platform.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工程变更工具。
 * Shared steps of the effect-range analyses. A change bill (pdm_bom_eco) has one row per changed
 * BOM or route (entry pentry: pentrybom / ecobomid for a BOM change, pentryroute / ecorouteid for a
 * route change); its change object (pdm_ecobom / pdm_ecoroute) holds the change lines (entry
 * entry / processentry, mode entrymode: A added, B removed, C changed). Work orders
 * (pom_mftorder, rows treeentryentity with bomid, routeid, qty, taskstatus) are open while the
 * row's taskstatus is not "C".
 */
public class EcoUtils {

    private static final Log logger = LogFactory.getLog(EcoUtils.class);

    public static final String ECO_BILL = "pdm_bom_eco";

    public static final String MFT_ORDER = "pom_mftorder";

    public static final String ORDER_ENTRY = "treeentryentity";

    /** A change line with the bill it belongs to. */
    public static class ChangeLine {
        public final long billId;
        public final String billNo;
        public final DynamicObject line;

        ChangeLine(long billId, String billNo, DynamicObject line) {
            this.billId = billId;
            this.billNo = billNo;
            this.line = line;
        }

        public long getId() {
            return line.getLong("id");
        }

        public String getMode() {
            return line.getString("entrymode");
        }
    }

    /**
     * Widens the selected change-bill rows (pentry ids). allBillRows: every row of their bills
     * counts, not only the selected ones. changeLines: the entry-id set holds the change lines of
     * the rows' change objects (otherwise the rows' own ids). Keys: "ecoBillIdSet", productKey (the
     * changed BOMs or routes) and entryKey.
     */
    public static Map<String, Set<Long>> getEffectAllData(Set<Long> entryIds, boolean allBillRows, boolean changeLines,
            String productField, String ecoField, String ecoEntity, String lineEntry, String productKey, String entryKey) {
        Set<Long> billIds = new LinkedHashSet<>(16);
        Set<Long> productIds = new LinkedHashSet<>(16);
        Set<Long> allEntryIds = new LinkedHashSet<>(16);
        Set<Long> ecoIds = new LinkedHashSet<>(16);
        if (entryIds != null && !entryIds.isEmpty()) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(ECO_BILL, "id",
                    new QFilter[]{new QFilter("pentry.id", "in", entryIds)});
            for (DynamicObject bill : bills) {
                billIds.add(bill.getLong("id"));
                for (DynamicObject row : bill.getDynamicObjectCollection("pentry")) {
                    if ((allBillRows || entryIds.contains(row.getLong("id"))) && row.getLong(productField + "_id") != 0L) {
                        productIds.add(row.getLong(productField + "_id"));
                        ecoIds.add(row.getLong(ecoField));
                        if (!changeLines) {
                            allEntryIds.add(row.getLong("id"));
                        }
                    }
                }
            }
        }
        if (changeLines && !ecoIds.isEmpty()) {
            for (DynamicObject eco : BusinessDataServiceHelper.loadFromCache(ecoIds.toArray(), ecoEntity).values()) {
                for (DynamicObject line : eco.getDynamicObjectCollection(lineEntry)) {
                    allEntryIds.add(line.getLong("id"));
                }
            }
        }
        Map<String, Set<Long>> result = new HashMap<>(4);
        result.put("ecoBillIdSet", billIds);
        result.put(productKey, productIds);
        result.put(entryKey, allEntryIds);
        return result;
    }

    /** The change lines among lineIds of the bills' rows that change one of productIds, by that BOM or route. */
    public static Map<Long, List<ChangeLine>> getChangeLines(Set<Long> productIds, Set<Long> billIds, Set<Long> lineIds,
            String productField, String ecoField, String ecoEntity, String lineEntry) {
        Map<Long, List<ChangeLine>> result = new LinkedHashMap<>(16);
        DynamicObject[] bills = BusinessDataServiceHelper.load(ECO_BILL, "id", new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("pentry")) {
                long productId = row.getLong(productField + "_id");
                DynamicObject eco = BusinessDataServiceHelper.loadSingleFromCache(row.getLong(ecoField), ecoEntity);
                if (!productIds.contains(productId) || eco == null) {
                    continue;
                }
                for (DynamicObject line : eco.getDynamicObjectCollection(lineEntry)) {
                    if (lineIds.contains(line.getLong("id"))) {
                        result.computeIfAbsent(productId, k -> new ArrayList<>(16))
                                .add(new ChangeLine(bill.getLong("id"), bill.getString("billno"), line));
                    }
                }
            }
        }
        return result;
    }

    /** The open work-order rows whose productField (bomid / routeid) is one of productIds: {order, row}. */
    public static List<DynamicObject[]> getOpenOrderRows(String productField, Set<Long> productIds) {
        List<DynamicObject[]> result = new ArrayList<>(16);
        DynamicObject[] orders = BusinessDataServiceHelper.load(MFT_ORDER, "id",
                new QFilter[]{new QFilter(ORDER_ENTRY + "." + productField, "in", productIds)});
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection(ORDER_ENTRY)) {
                if (productIds.contains(row.getLong(productField + "_id")) && !"C".equals(row.getString("taskstatus"))) {
                    result.add(new DynamicObject[]{order, row});
                }
            }
        }
        return result;
    }

    /** numerator / denominator (a zero or missing denominator counts as 1). */
    public static BigDecimal ratio(BigDecimal numerator, BigDecimal denominator) {
        BigDecimal num = numerator == null ? BigDecimal.ZERO : numerator;
        if (denominator == null || denominator.signum() == 0) {
            return num;
        }
        return num.divide(denominator, MathContext.DECIMAL64);
    }

    /** Writes done/total as the progress percentage (at most 99: the task itself writes 100). */
    public static void putProgress(String pageId, int done, int total) {
        if (pageId != null && total > 0) {
            new PageCache(pageId).put("opProgressPro", String.valueOf(Math.min(99, done * 100 / total)));
        }
    }

    /**
     * Drops the cached records of the entity after the org's records were changed, so the next
     * read loads them again.
     */
    public static void refreshBaseDataCache(String entityNumber, Long orgId) {
        new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(entityNumber)).removeByFilterDt();
        logger.info(String.format("refresh base data cache: %s, org %s", entityNumber, orgId));
    }

    /**
     * The org's default eco type: the enabled, audited "pdm_ecotype" of that org marked
     * "isdefault"; null when the org has none.
     */
    public static DynamicObject getDefaultEcoType(long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.and(new QFilter("isdefault", "=", true));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] types = BusinessDataServiceHelper.load("pdm_ecotype", "id,number,name,adjustacttime,pendingqtytype,statustype",
                new QFilter[] { filter });
        return types == null || types.length == 0 ? null : types[0];
    }
}
