/*
 * Host stand-in: string helpers.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static boolean contains(String s, char c) {
        return s != null && s.indexOf(c) >= 0;
    }

    public static String substring(String s, int from, int to) {
        if (s == null) {
            return null;
        }
        to = Math.min(to, s.length());
        from = Math.max(0, from);
        return from >= to ? "" : s.substring(from, to);
    }

    public static String join(Iterable<?> items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            sb.append(sb.length() > 0 ? sep : "").append(o);
        }
        return sb.toString();
    }
}
