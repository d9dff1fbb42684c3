package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 通用工具：空值判断和BOM的默认过滤条件。
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /** null, or a text that is empty or blank. */
    public static boolean isNull(Object obj) {
        return obj == null || (obj instanceof CharSequence && obj.toString().trim().isEmpty());
    }

    /** The filters every usable BOM meets: enabled and audited. A new list on each call. */
    public static List<QFilter> getDefautQFilter() {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        return filters;
    }
}
