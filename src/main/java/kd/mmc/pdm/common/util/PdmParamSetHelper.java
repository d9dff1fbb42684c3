package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * PDM 参数设置：参数值保存在参数表（pdm_paramset：number 参数名，value 参数值）。
 */
public class PdmParamSetHelper {

    /** The value of the parameter, or null when it is not set. */
    public static String getStringParamValue(String key) {
        DynamicObject param = QueryServiceHelper.queryOne("pdm_paramset", "value",
                new QFilter[] {new QFilter("number", "=", key)});
        return param == null ? null : param.getString("value");
    }

    /** The parameter as a whole number, or 0 when it is not set. */
    public static int getIntParamValue(String key) {
        String value = getStringParamValue(key);
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    /** True when the value is "true" or "1". */
    public static boolean getBooleanParamValue(String key) {
        String value = getStringParamValue(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
