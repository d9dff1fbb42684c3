/*
 * Helpers on material (bd_material) records.
 */
package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class MaterialUtil {

    private MaterialUtil() {
    }

    /** Whether the material is kept by auxiliary property (bd_material.isuseauxpty). */
    public static Boolean isUseAuxpty(DynamicObject material) {
        if (material == null || !material.getDynamicObjectType().getProperties().containsKey("isuseauxpty")) {
            return Boolean.FALSE;
        }
        return material.getBoolean("isuseauxpty");
    }
}
