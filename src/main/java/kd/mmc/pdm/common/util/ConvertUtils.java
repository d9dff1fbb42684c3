package kd.mmc.pdm.common.util;

/**
 * 类型转换工具
 */
public class ConvertUtils {

    /** Boolean as is; the text "true" (any case) or "1" is true; anything else, null included, false. */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        String s = value.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }
}
