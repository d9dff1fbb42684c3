package kd.mmc.pdm.common.bom.ecoplatform;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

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

    /**
     * 将集合的字符串形式（如 "[1, 2]"）解析为 Long 集合，空项忽略
     *
     * @param str 字符串
     * @return Long 集合
     */
    public static Set<Long> ParseStringToLongSet(String str) {
        Set<Long> set = new LinkedHashSet<>();
        if (str == null) {
            return set;
        }
        for (String item : str.replace("[", "").replace("]", "").split(",")) {
            String trim = item.trim();
            if (!trim.isEmpty()) {
                set.add(Long.parseLong(trim));
            }
        }
        return set;
    }
}
