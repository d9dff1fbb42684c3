/*
 * Stand-in of a planning data-source service (mpscmm/msplan IPlanDataSourceService), registered
 * by name in DispatchServiceHelper. query reads "entity" and "select" from the parameter map,
 * queries the store into a data set, caches it in Algo under a new cache id numbered in call
 * order within the run (plan-1, plan-2, ...) and returns that id with the data set's row count.
 */
package kd.mpscmm.msplan.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanDataSourceServiceImpl {

    private static final AtomicInteger CALLS = new AtomicInteger();

    public Map<String, Object> query(Map<String, Object> params) {
        DataSet data = QueryServiceHelper.queryDataSet("PlanDataSourceService", (String) params.get("entity"),
            (String) params.get("select"), null, null);
        String cacheId = "plan-" + CALLS.incrementAndGet();
        Algo.putCacheDataSet(cacheId, data);
        int count = 0;
        for (Row row : data.copy()) {
            count++;
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("cacheid", cacheId);
        result.put("count", count);
        return result;
    }
}
