/*
 * Host stand-in: a string helper of the host's message service.
 */
package kd.bos.message.service.pa.util;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
