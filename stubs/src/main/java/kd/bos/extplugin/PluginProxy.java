/*
 * Host stand-in: the proxy over the extension plug-ins registered for an extension point. No
 * extension is registered here, so the list is empty and nothing is called.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPoint, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        if (type.isInstance(defaultPlugin)) {
            proxy.plugins.add(type.cast(defaultPlugin));
        }
        return proxy;
    }

    public List<T> getPlugins() {
        return plugins;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> out = new ArrayList<>();
        for (T p : plugins) {
            out.add(call.apply(p));
        }
        return out;
    }
}
