/*
 * Reads a BOM expansion configuration (pdm_bomexpandconfig): per purpose of the expanded
 * material ("A" normal, "B" configurable, ...), the BOM types allowed, ranked by priority
 * (a smaller number ranks first); under "version" the version rule ("A": the given or entry
 * version, "B": the newest version valid on the date, verconfig) and under "replace" the
 * replacement-number rule ("A": only BOMs of that number, "B": those, or else the BOMs without a
 * number, replaceconfig). The priority filters keep the rows of the BOMs that win; row keys carry
 * the column suffix given.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BOMExpandConfigBusiness {

    public static final String KEY_VERSION = "version";
    public static final String KEY_REPLACE = "replace";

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
        putRule(config, KEY_VERSION, expandConfig.getString("verconfig"));
        putRule(config, KEY_REPLACE, expandConfig.getString("replaceconfig"));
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

    private static void putRule(Map<String, TreeMap<Integer, Object>> map, String key, String value) {
        TreeMap<Integer, Object> rule = new TreeMap<>();
        rule.put(1, value == null ? "" : value);
        map.put(key, rule);
    }

    private static String getRule(Map<String, TreeMap<Integer, Object>> map, String key) {
        TreeMap<Integer, Object> rule = map == null ? null : map.get(key);
        return rule == null || rule.isEmpty() ? "" : String.valueOf(rule.firstEntry().getValue());
    }

    public static String getExpandVerConfig(Map<String, TreeMap<Integer, Object>> map) {
        return getRule(map, KEY_VERSION);
    }

    public static String getExpandReplaceConfig(Map<String, TreeMap<Integer, Object>> map) {
        return getRule(map, KEY_REPLACE);
    }

    /** All BOM types of the setting, of any purpose. */
    public static Set<Long> getBomType(Map<String, TreeMap<Integer, Object>> map) {
        Set<Long> types = new HashSet<>(16);
        if (map != null) {
            for (Map.Entry<String, TreeMap<Integer, Object>> e : map.entrySet()) {
                if (!KEY_VERSION.equals(e.getKey()) && !KEY_REPLACE.equals(e.getKey())) {
                    for (Object v : e.getValue().values()) {
                        types.add(getLongValue(v));
                    }
                }
            }
        }
        return types;
    }

    /**
     * "B" for a configurable material (config properties 2 or 3), otherwise "C" when a
     * configuration code is given or the material is a variant (its configured material with a
     * configuration code), otherwise "A".
     */
    public static String getPurPose(DynamicObject material, DynamicObject configcode, Long configcodeId) {
        String configProperties = material == null ? null : material.getString("configproperties");
        if ("2".equals(configProperties) || "3".equals(configProperties)) {
            return "B";
        }
        if (configcode != null || (configcodeId != null && configcodeId != 0L)
                || (material != null && material.getBoolean("isvariant"))) {
            return "C";
        }
        return "A";
    }

    /** WBS given: the BOMs of that WBS, or else those without WBS; none given: those without WBS. */
    public static List<Map<String, Object>> firstLevelPriorityFilterByWBS(List<Map<String, Object>> rows,
            Map<String, TreeMap<Integer, Object>> map, Long wbsId, String no) {
        long wbs = wbsId == null ? 0L : wbsId;
        List<Map<String, Object>> exact = rowsWith(rows, "wbs" + no, wbs);
        return exact.isEmpty() && wbs != 0L ? rowsWith(rows, "wbs" + no, 0L) : exact;
    }

    public static List<Map<String, Object>> firstLevelPriorityFilterByReplaceNo(List<Map<String, Object>> rows,
            Map<String, TreeMap<Integer, Object>> map, long replaceNo, String no) {
        String rule = getExpandReplaceConfig(map);
        List<Map<String, Object>> exact = rowsWith(rows, "newreplaceno" + no, replaceNo);
        if ("A".equals(rule)) {
            return exact;
        }
        if ("B".equals(rule)) {
            return exact.isEmpty() && replaceNo != 0L ? rowsWith(rows, "newreplaceno" + no, 0L) : exact;
        }
        return rows;
    }

    /** The rows of the BOM type with the highest priority for the purpose. */
    public static List<Map<String, Object>> firstLevelPriorityFilterByType(List<Map<String, Object>> rows,
            Map<String, TreeMap<Integer, Object>> map, String purpose, String no) {
        TreeMap<Integer, Object> byPriority = map == null ? null : map.get(purpose);
        if (byPriority == null) {
            return rows;
        }
        for (Object type : byPriority.values()) {
            List<Map<String, Object>> found = rowsWith(rows, "type" + no, getLongValue(type));
            if (!found.isEmpty()) {
                return found;
            }
        }
        return rows;
    }

    /** The BOM type with the highest priority for the purpose among the rows of that entry key. */
    public static long getPriorityBomType(List<Map<String, Object>> rows, long entryMatId, long entryAuxId,
            long entryConfigCode, Map<String, TreeMap<Integer, Object>> map, String purpose, String no) {
        List<Map<String, Object>> ofKey = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            if (getLongValue(row.get("materialId" + no)) == entryMatId
                    && getLongValue(row.get("auxproperty" + no)) == entryAuxId
                    && getLongValue(row.get("configCode" + no)) == entryConfigCode) {
                ofKey.add(row);
            }
        }
        List<Map<String, Object>> best = firstLevelPriorityFilterByType(ofKey, map, purpose, no);
        return best.isEmpty() ? 0L : getLongValue(best.get(0).get("type" + no));
    }

    public static List<Map<String, Object>> bomTypeFilter(List<Map<String, Object>> rows, long bomType, String no) {
        return rowsWith(rows, "type" + no, bomType);
    }

    /** In a replacement group, only the entries valid on the date stay. */
    public static List<Map<String, Object>> replaceGroupFilter(List<Map<String, Object>> rows, Date searchDate,
            String no) {
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Object group = row.get("entryreplacegroup" + no);
            Date valid = (Date) row.get("entryvaliddate" + no);
            Date invalid = (Date) row.get("entryinvaliddate" + no);
            boolean inGroup = group != null && !group.toString().trim().isEmpty();
            if (!inGroup || searchDate == null || ((valid == null || !valid.after(searchDate))
                    && (invalid == null || !invalid.before(searchDate)))) {
                out.add(row);
            }
        }
        return out;
    }

    public static long getLongValue(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    private static List<Map<String, Object>> rowsWith(List<Map<String, Object>> rows, String key, long value) {
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            if (getLongValue(row.get(key)) == value) {
                out.add(row);
            }
        }
        return out;
    }
}
