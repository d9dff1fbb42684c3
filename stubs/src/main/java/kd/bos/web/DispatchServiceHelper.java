/*
 * Host stand-in for kd.bos.web.DispatchServiceHelper: calls a service of an app. Service objects
 * are registered by app and service name; a call runs the public method of that name whose
 * parameter count matches.
 */
package kd.bos.web;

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
        return kd.bos.servicehelper.DispatchServiceHelper.invoke(impl, service, method, args);
    }
}
