/*
 * Reads a BOM expansion configuration (pdm_bomexpandconfig): per purpose of the expanded
 * material ("A" normal, "B" configurable, ...), the BOM types allowed, ranked by priority
 * (a smaller number ranks first).
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BOMExpandConfigBusiness {

    private BOMExpandConfigBusiness() {
    }

    /** Purpose to (priority to BOM type id) of the configuration; empty for none (id 0 or -1). */
    public static Map<String, TreeMap<Integer, Object>> getBomExpandConfig(long bomExpandConfigId) {
        Map<String, TreeMap<Integer, Object>> config = new HashMap<>(4);
        if (bomExpandConfigId <= 0) {
            return config;
        }
        DynamicObject expandConfig = BusinessDataServiceHelper.loadSingle(bomExpandConfigId, "pdm_bomexpandconfig");
        if (expandConfig == null) {
            return config;
        }
        for (DynamicObject row : expandConfig.getDynamicObjectCollection("typeentry")) {
            DynamicObject bomType = row.getDynamicObject("bomtype");
            if (bomType == null) {
                continue;
            }
            config.computeIfAbsent(row.getString("purpose"), k -> new TreeMap<>())
                .put(row.getInt("priority"), bomType.getLong("id"));
        }
        return config;
    }

    /** The BOM type ids allowed for the purpose, best first. */
    public static Set<Long> getBomTypeOfPurpose(Map<String, TreeMap<Integer, Object>> config, String purpose) {
        Set<Long> types = new LinkedHashSet<>(8);
        TreeMap<Integer, Object> ranked = config == null ? null : config.get(purpose);
        if (ranked != null) {
            for (Object type : ranked.values()) {
                types.add(Long.valueOf(type.toString()));
            }
        }
        return types;
    }

    /** Of the BOMs, the one whose type ranks best for the purpose; null when none has such a type. */
    public static DynamicObject bomTypePriorityFilter(DynamicObject[] boms, Map<String, TreeMap<Integer, Object>> config,
            String purpose) {
        if (boms == null || boms.length == 0) {
            return null;
        }
        for (Long type : getBomTypeOfPurpose(config, purpose)) {
            for (DynamicObject bom : boms) {
                DynamicObject bomType = bom.getDynamicObject("type");
                if (bomType != null && bomType.getLong("id") == type) {
                    return bom;
                }
            }
        }
        return null;
    }
}
