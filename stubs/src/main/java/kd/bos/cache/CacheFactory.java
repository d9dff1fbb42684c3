/*
 * Host stand-in: the cache factory. Its caches are in-process maps.
 */
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return DistributeSessionlessCache.region(region);
    }
}
