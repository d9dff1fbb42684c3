/*
 * Host stand-in for kd.bos.algo.Algo: the entry point that creates DataSet builders, and the
 * process-wide table of cached data sets.
 */
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    /** The data set registered under cacheId; an unknown id throws. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = CACHE.get(cacheId);
        if (cached == null) {
            throw new IllegalArgumentException("no cached data set: " + cacheId);
        }
        return cached;
    }

    /** Stand-in only (not the host's API): registers a data set under a cache id. */
    public static CachedDataSet putCacheDataSet(String cacheId, DataSet data) {
        CachedDataSet cached = new CachedDataSet(data);
        CACHE.put(cacheId, cached);
        return cached;
    }

    @Override
    public String toString() {
        return "Algo(" + name + ")";
    }
}
