/*
 * Writes one info log line with the milliseconds elapsed since a start time, its labels and an
 * optional entity name.
 */
package kd.mmc.pdm.common.metrics;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务指标上报：记录一次业务执行的耗时和标签（写入日志）。
 */
public class IntellExceBizMetricsHelper {

    private static final Log log = LogFactory.getLog(IntellExceBizMetricsHelper.class);

    /**
     * startTime is in System.currentTimeMillis terms, as recordStartTime gives. A start of 1000
     * read at 1250 logs 250ms.
     */
    public static void bizMetrics(long startTime, String entityName, Map<String, String> labels) {
        log.info("bizMetrics " + entityName + " " + (System.currentTimeMillis() - startTime) + "ms " + labels);
    }

    public static void bizMetrics(long startTime, Map<String, String> labels) {
        log.info("bizMetrics " + (System.currentTimeMillis() - startTime) + "ms " + labels);
    }
}
