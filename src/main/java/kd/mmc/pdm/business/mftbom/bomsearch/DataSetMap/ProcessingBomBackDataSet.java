/*
 * Maps each row of a BOM dataset from a configured material back to its variant material. The
 * constructor inverts the helper's map of variant → "configuredMaterialId_configCodeId" into
 * configured material → variant. map copies every field of the row, puts the variant in materialId
 * when the row's material is a configured one, and can zero configCode. getResultRowMeta returns
 * the input meta, so the output keeps the same columns.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.DataSetMap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BOMSearchQueryHelper;

/**
 * 把配置物料的行换回变式物料：rows whose materialId is the configured material of a variant
 * (map variant id → "configuredMaterialId_configCodeId") get the variant's id again; with
 * clearConfigCode their configCode becomes 0.
 */
public class ProcessingBomBackDataSet extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    /**
     * Keyed by configured material id; if two variants share one configured material, the entry
     * iterated last wins.
     */
    private final Map<Long, Long> configToVar = new HashMap<>(4);
    private final boolean clearConfigCode;

    public ProcessingBomBackDataSet(RowMeta rowMeta, Map<Long, String> varMatToConfigMat, boolean clearConfigCode) {
        this.rowMeta = rowMeta;
        this.clearConfigCode = clearConfigCode;
        for (Map.Entry<Long, String> e : varMatToConfigMat.entrySet()) {
            // get(0) is the configured material part of the "configuredMaterialId_configCodeId"
            // text; the configuration code part is not kept here.
            configToVar.put(BOMSearchQueryHelper.getStringMatAndConfig(e.getValue()).get(0), e.getKey());
        }
    }

    @Override
    public Object[] map(Row row) {
        String[] names = rowMeta.getFieldNames();
        Object[] values = new Object[names.length];
        // Copied by name in rowMeta order, so the array lines up with the meta that
        // getResultRowMeta returns.
        for (int i = 0; i < names.length; i++) {
            values[i] = row.get(names[i]);
        }
        int material = rowMeta.getFieldIndex("materialId", false);
        // Rows without a materialId column, or with a null material, pass through unchanged.
        Long var = material < 0 || values[material] == null ? null : configToVar.get(row.getLong("materialId"));
        if (var != null) {
            values[material] = var;
            int configCode = rowMeta.getFieldIndex("configCode", false);
            // Example: with map {100 → "500_7"}, a row with materialId 500 becomes materialId 100,
            // and with clearConfigCode its configCode becomes 0.
            if (clearConfigCode && configCode >= 0) {
                values[configCode] = 0L;
            }
        }
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
