/*
 * Host stand-in: a distributed cache region, here an in-process map of key to field values.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();

    static DistributeSessionlessCache region(String region) {
        return REGIONS.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    public void put(String key, String field, String value) {
        values.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(field, value);
    }

    public String get(String key, String field) {
        Map<String, String> fields = values.get(key);
        return fields == null ? null : fields.get(field);
    }

    private final Map<String, Object[]> timed = new ConcurrentHashMap<>();

    /** Keeps the value until it is removed. */
    public void put(String key, String value) {
        timed.put(key, new Object[] {value, Long.MAX_VALUE});
    }

    public void remove(String key) {
        timed.remove(key);
    }

    /** Keeps the value for the given seconds. */
    public void put(String key, String value, int timeoutSeconds) {
        timed.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    /** The value put under the key, or null once its time has run out. */
    public String get(String key) {
        Object[] v = timed.get(key);
        return v == null || (Long) v[1] < System.currentTimeMillis() ? null : (String) v[0];
    }
}
