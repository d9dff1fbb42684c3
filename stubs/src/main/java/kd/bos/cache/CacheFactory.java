/*
 * Host stand-in: the cache factory. Its caches are in-process maps.
 */
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final java.util.Map<String, LocalMemoryCache> LOCAL = new java.util.concurrent.ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return DistributeSessionlessCache.region(region);
    }

    /** A local memory cache region, one per region name (stand-in: an in-process map). */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return LOCAL.computeIfAbsent(region, k -> new LocalMemoryCache());
    }

    /** The temporary file cache (stand-in: in memory). */
    public TempFileCache getTempFileCache() {
        return kd.bos.cache.tempfile.MemoryTempFileCache.INSTANCE;
    }
}
