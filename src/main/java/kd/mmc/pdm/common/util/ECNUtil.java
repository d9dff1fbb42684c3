package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工程变更工具
 */
public class ECNUtil {

    /** The pk of the object as a Long; null for no object. */
    public static Long getDynamicObjectId(DynamicObject obj) {
        if (obj == null || obj.getPkValue() == null) {
            return null;
        }
        Object pk = obj.getPkValue();
        return pk instanceof Long ? (Long) pk : Long.valueOf(pk.toString());
    }
}
