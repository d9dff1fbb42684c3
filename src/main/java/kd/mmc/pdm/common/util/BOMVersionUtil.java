package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * BOM版本工具
 */
public class BOMVersionUtil {

    /** The default BOM version rule of the BOM type ("bomversionrule"), or null when it has none. */
    public static DynamicObject getBomTypeDefVersionRule(DynamicObject bomType) {
        return MMCUtils.getDynamicObjectDynamicObjectData(bomType, "bomversionrule");
    }
}
