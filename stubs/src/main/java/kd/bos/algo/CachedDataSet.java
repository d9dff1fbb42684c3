/*
 * Host stand-in for kd.bos.algo.CachedDataSet: a DataSet kept under a cache id (see
 * Algo.putCacheDataSet and Algo.getCacheDataSet).
 */
package kd.bos.algo;

public class CachedDataSet {

    private final DataSet data;

    CachedDataSet(DataSet data) {
        this.data = data.copy();
    }

    public RowMeta getRowMeta() {
        return data.getRowMeta();
    }
}
