/*
 * Host stand-in: micro-service dispatch. Service objects are registered by cloud, app and
 * service name; a call runs the named public method whose parameter count matches.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("mpscmm", "msplan", "IMRPCalcRuntimeService", new kd.mpscmm.msplan.mservice.MRPCalcRuntimeServiceImpl());
        register("mpscmm", "msplan", "IPlanDataSourceService", new kd.mpscmm.msplan.mservice.PlanDataSourceServiceImpl());
        register("mmc", "pdm", "BomSearchService", new kd.mmc.pdm.mservice.BomSearchServiceImpl());
    }

    /** Stand-in support: registers a service object under its cloud, app and service name. */
    public static void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(cloud + "/" + app + "/" + service, impl);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object impl = SERVICES.get(cloud + "/" + app + "/" + service);
        if (impl == null) {
            throw new IllegalStateException("no service " + cloud + "/" + app + "/" + service);
        }
        return invoke(impl, service, method, args);
    }

    /** Stand-in support: runs the service object's public method of that name and arity. */
    public static Object invoke(Object impl, String service, String method, Object... args) {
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
