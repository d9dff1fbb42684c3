/*
 * Buffers rows handed over by a dataset output and writes them to the "scm" database route with
 * one SQL statement, in batches of 5000. open must run before write, because it creates the buffer
 * and the route; close flushes the rest. The buffer is a plain ArrayList with no locking.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 处理规则日志输出器。
 * 使用本输出器时，应注重其线程安全。
 * 
 */
public class EffectRangeProcessRecordOutput implements CustomizedOutput {

    private static final long serialVersionUID = -5204141262552173420L;

    private final String sql;

    private final RowMeta rowMeta;

    private List<Object[]> valueList;

    /**
     * Transient, so after deserialization it is null until open sets it again.
     */
    private transient DBRoute dbRoute;
    
    private static final int BATCH_SIZE = 5000;

    public EffectRangeProcessRecordOutput(String sql, RowMeta rowMeta) {
        this.sql = sql;
        this.rowMeta = rowMeta;
    }

    @Override
    public void open() {
        this.dbRoute = DBRoute.of("scm");
        this.valueList = new ArrayList<>(10);
    }

    @Override
    public void write(Object[] values) {
        valueList.add(values);
        // For example, 12000 rows run two batches of 5000 during write and the last 2000 in close.
        if (valueList.size() >= BATCH_SIZE) {
            DB.executeBatch(this.dbRoute, this.sql, this.valueList);
            valueList.clear();
        }
    }

    @Override
    public void close() {
        if (!valueList.isEmpty()) {
            DB.executeBatch(this.dbRoute, this.sql, this.valueList);
            valueList.clear();
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    @Override
    public boolean isSingleParallel() {
        return false;
    }
}
