/*
 * Host stand-in: the cache factory; local memory cache regions are in-process maps, one per
 * region name.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, LocalMemoryCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return regions.computeIfAbsent(region, k -> new LocalMemoryCache());
    }
}
