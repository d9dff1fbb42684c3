package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * BOM单位换算. Only unreachable code of BOMSearchRptQuery (the feature-type conversion) names it,
 * so it has just the members that code calls and no logic of its own.
 */
public class BomUnitConvertBusiness {

    public Map<String, DynamicObject> getAllCommonConvertRule(Set<Long> unitIds) {
        return new HashMap<>();
    }

    public DynamicObject getMultiTypeUnit(String key, boolean isFirstLoad, Map<String, DynamicObject> cache,
            Set<Long> matIds, Set<Long> unitIds) {
        return null;
    }

    public BigDecimal convert(DynamicObject rule, BigDecimal rate, boolean backward) {
        return rate;
    }
}
