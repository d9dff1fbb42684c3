/*
 * Host stand-in for kd.bos.web.DispatchServiceHelper: calls a service of an app. Service objects
 * are registered by app and service name; a call runs the public method of that name whose
 * parameter count matches.
 */
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.FormService;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("pdm", "FormService", new FormService());
    }

    /** Stand-in support: registers a service object under its app and service name. */
    public static void register(String appId, String service, Object impl) {
        SERVICES.put(appId + "/" + service, impl);
    }

    public static Object invokeBOSServiceByAppId(String appId, String service, String method, Object... args) {
        Object impl = SERVICES.get(appId + "/" + service);
        if (impl == null) {
            throw new IllegalStateException("no service " + appId + "/" + service);
        }
        int n = args == null ? 0 : args.length;
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == n) {
                try {
                    return m.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + method + "/" + n + " in " + service);
    }
}
