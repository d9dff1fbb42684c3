/*
 * Receives one batch-task event per query row and hands its map to the shared BomBatchSearchImpl.
 * The returned JSON is not used here; exec itself caches it when cacheredis is "true".
 */
package kd.mmc.pdm.business.mftbom.bomsearch.batch.batchtask;

import java.util.Map;

import kd.mmc.pdm.business.mftbom.bomsearch.batch.BomBatchSearchImpl;
import kd.mpscmm.msplan.mservice.service.batchtask.IBatchTaskEvent;

/**
 * BOM批量正反查：分布式计算任务事件，一个事件为一行查询，结果由 BomBatchSearchImpl 按 uuid 缓存。
 */
public class BomBatchSearchTaskEvent implements IBatchTaskEvent {

    @Override
    public void execute(Map<String, Object> event) {
        BomBatchSearchImpl.getInstance().exec(event);
    }
}
