/*
 * Host stand-in: localized texts; here the default text, formatted with its arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args != null && args.length > 0 && text != null && text.contains("{0}")) {
            return java.text.MessageFormat.format(text.replace("'", "''"), args);
        }
        return text;
    }
}
