/*
 * Collects the labels and start time of one run for IntellExceBizMetricsHelper.bizMetrics. If
 * recordStartTime is not called first, startTime stays 0 and the logged time is the whole epoch
 * count.
 */
package kd.mmc.pdm.common.metrics;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务指标记录：一次业务执行的实体、操作编码、开始时间和处理数量。
 */
public class IntellExceBizMetricsRecord {

    private long startTime;

    /**
     * Each setter writes under a fixed key, so a repeat call replaces the earlier value. getLabels
     * hands out this same map.
     */
    private final Map<String, String> labels = new HashMap<>();

    public void setEntity(String entity) {
        labels.put("entity", entity);
    }

    public void setNumber(String number) {
        labels.put("number", number);
    }

    public void setIdcount(String idcount) {
        labels.put("idcount", idcount);
    }

    public void recordStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public Map<String, String> getLabels() {
        return labels;
    }
}
