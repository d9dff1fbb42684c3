package kd.mmc.pdm.common.bom.ecoplatform;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工程变更平台工具
 */
public class PlatformUtils {

    /** The module switch that disables change group numbers (system property, off by default). */
    public static final String DISABLE_GROUP_NO = "kd.mmc.pdm.disablegroupno";

    public static boolean isDisableGroupNo() {
        return Boolean.getBoolean(DISABLE_GROUP_NO);
    }

    public static boolean isNullCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullSet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    public static boolean isNullList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /** The elements as Longs (fastjson may hold Integer, Long or String); blanks are skipped. */
    public static Set<Long> jsonArrayToSet(JSONArray array) {
        Set<Long> set = new LinkedHashSet<>(16);
        if (array == null) {
            return set;
        }
        for (Object o : array) {
            if (o instanceof Number) {
                set.add(((Number) o).longValue());
            } else if (o != null && !o.toString().trim().isEmpty()) {
                set.add(Long.parseLong(o.toString().trim()));
            }
        }
        return set;
    }

    /** The exception's stack trace as text. */
    public static String getExceptionString(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The id of the data entity, or 0 when there is none. */
    public static Long getDynamicObjectId(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }

    public static boolean isNullLong(Long value) {
        return value == null || value == 0L;
    }

    /** Parses a set written as text, such as "[1, 2]"; blanks are skipped. */
    public static Set<Long> ParseStringToLongSet(String str) {
        Set<Long> set = new LinkedHashSet<>();
        if (str == null) {
            return set;
        }
        for (String part : str.replace("[", "").replace("]", "").split(",")) {
            if (!part.trim().isEmpty()) {
                set.add(Long.valueOf(part.trim()));
            }
        }
        return set;
    }
}
