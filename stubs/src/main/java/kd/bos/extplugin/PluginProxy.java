/*
 * Host stand-in for kd.bos.extplugin.PluginProxy: calls the extension plug-ins registered under an
 * extension point; the given implementation (null: none registered) is the only one.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(T impl, Class<T> type, String extName, Object filter) {
        PluginProxy<T> p = new PluginProxy<>();
        if (impl != null) {
            p.plugins.add(impl);
        }
        return p;
    }

    public List<T> getPlugins() {
        return plugins;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> fn) {
        List<R> out = new ArrayList<>();
        for (T p : plugins) {
            out.add(fn.apply(p));
        }
        return out;
    }
}
