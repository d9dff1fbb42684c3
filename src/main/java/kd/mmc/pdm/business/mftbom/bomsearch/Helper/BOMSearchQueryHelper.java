/*
 * Turns a query on a variant material into a query on its configured material and configuration
 * code, and reads back the combined id text it records. It also groups configuration-scheme
 * materials by feature type. ChangeVarmatToConfigMat fills the caller's outFilters and otherParams
 * only when it makes that substitution. Its returned map is what ProcessingBomBackDataSet inverts
 * to map rows back.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM查询辅助：变式物料换成配置物料。
 * <p>
 * A variant material stands for a configured material with a configuration code: the saved
 * product configuration (pdm_productconfigure) whose varmaterial is the variant names them
 * (materielno, masterconfigcode). The map gives variant id → "configuredMaterialId_configCodeId",
 * which getStringMatAndConfig reads back.
 */
public class BOMSearchQueryHelper {

    public static Map<Long, String> ChangeVarmatToConfigMat(QFilter[] filters, long orgId, List<QFilter> outFilters,
            Map<String, TreeMap<Integer, Object>> expandConfig, Map<String, String> otherParams) {
        Map<Long, String> varToConfig = new HashMap<>(2);
        QFilter materialFilter = null;
        // Only an "=" filter on materialid is substituted, and the last one wins if there are
        // several; filters such as "in" are never taken.
        for (QFilter f : filters) {
            if (f != null && "materialid".equals(f.getProperty()) && "=".equals(f.getCP())) {
                materialFilter = f;
            }
        }
        if (materialFilter == null) {
            return varToConfig;
        }
        // The value is parsed from its text, so a Long or a numeric string both work; non-numeric
        // text throws NumberFormatException.
        long varId = Long.parseLong(String.valueOf(materialFilter.getValue()));
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "isvariant",
                new QFilter[] {new QFilter("id", "=", varId)});
        // An unknown or non-variant material returns an empty map and leaves outFilters and
        // otherParams untouched.
        if (material == null || !material.getBoolean("isvariant")) {
            return varToConfig;
        }
        DynamicObject config = QueryServiceHelper.queryOne("pdm_productconfigure", "materielno,masterconfigcode",
                new QFilter[] {new QFilter("varmaterial", "=", varId)});
        // A configuration whose configured material is 0 counts as no configuration.
        if (config == null || config.getLong("materielno") == 0L) {
            return varToConfig;
        }
        long configMatId = config.getLong("materielno");
        long configCodeId = config.getLong("masterconfigcode");
        // Example: variant 100 with configured material 500 and code 7 gives {100 → "500_7"}.
        varToConfig.put(varId, configMatId + "_" + configCodeId);
        // Rebuilds the filters. The material filter is swapped for the configured material. Any
        // configuredcode filter is dropped, so the one added below is the only one. Null entries
        // are skipped.
        for (QFilter f : filters) {
            if (f == materialFilter) {
                outFilters.add(new QFilter("materialid", "=", configMatId));
            } else if (f != null && !"configuredcode".equals(f.getProperty())) {
                outFilters.add(f);
            }
        }
        outFilters.add(new QFilter("configuredcode", "=", configCodeId));
        // purpose "C" is set only on this substituting path.
        otherParams.put("purpose", "C");
        return varToConfig;
    }

    /** [configured material id, configuration code id] from ChangeVarmatToConfigMat's text. */
    public static List<Long> getStringMatAndConfig(String matAndConfig) {
        List<Long> ids = new ArrayList<>(2);
        if (matAndConfig != null) {
            // Example: "500_7" gives [500, 7]; a part that is not a number throws
            // NumberFormatException.
            for (String part : matAndConfig.split("_")) {
                ids.add(Long.parseLong(part.trim()));
            }
        }
        return ids;
    }

    /** The materials of the configuration schemes (pdm_proconfigscheme) of each feature type. */
    public static Map<Long, Set<Long>> getFeatureTypeMaterials(Set<Long> featureTypeIds) {
        Map<Long, Set<Long>> materials = new HashMap<>(featureTypeIds.size());
        // The feature type is aliased so each row can be read as featuretype.
        for (DynamicObject r : QueryServiceHelper.query("pdm_proconfigscheme",
                "materielnum,featureinfo.featuretype featuretype",
                new QFilter[] {new QFilter("featureinfo.featuretype", "in", featureTypeIds)})) {
            // Schemes without a material (0) are skipped, so a feature type whose schemes all lack
            // one gets no key. TreeSet keeps each type's ids sorted and without duplicates.
            if (r.getLong("materielnum") != 0L) {
                materials.computeIfAbsent(r.getLong("featuretype"), k -> new TreeSet<>()).add(r.getLong("materielnum"));
            }
        }
        return materials;
    }
}
