package kd.mmc.pdm.business.ecoplatform.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.ORM;
import kd.mmc.pdm.formplugin.ecoplatform.EffectRangeProcessRecordOutput;

/**
 * 差异分析处理规则日志。
 * One logger per thread (get()), so the difference analysis running on a pool thread reaches it
 * without passing it along. setEnable starts a run: it clears what an earlier run on the same
 * (reused) thread left. While enabled, record buffers one processing record per rule applied to
 * an order row; flush writes the buffer to table t_pdm_effectrangerecord (db/scm.sql, route
 * "scm") through EffectRangeProcessRecordOutput and keeps the new record ids for
 * getProcessRecordIds. While disabled, record and flush do nothing.
 */
public class EffectRangeProcessLogger {

    private static final ThreadLocal<EffectRangeProcessLogger> LOGGER = ThreadLocal.withInitial(EffectRangeProcessLogger::new);

    private static final String INSERT_SQL = "INSERT INTO t_pdm_effectrangerecord (fid, fbomchange, fecobillid, "
            + "fecoentryid, ftargetentity, ftargetid, ftargetentryid, frule, fcreatetime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final RowMeta ROW_META = new RowMeta(new Field[]{new Field("fid", Long.class),
            new Field("fbomchange", String.class), new Field("fecobillid", Long.class), new Field("fecoentryid", Long.class),
            new Field("ftargetentity", String.class), new Field("ftargetid", Long.class),
            new Field("ftargetentryid", Long.class), new Field("frule", String.class), new Field("fcreatetime", Date.class)});

    private boolean bomChange;

    private boolean enable;

    private final List<Object[]> buffer = new ArrayList<>(16);

    private final List<Object> processRecordIds = new ArrayList<>(16);

    public static EffectRangeProcessLogger get() {
        return LOGGER.get();
    }

    /** true: the records come from a BOM (stock) analysis; false: from a routing analysis. */
    public void setBomChange(boolean bomChange) {
        this.bomChange = bomChange;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        buffer.clear();
        processRecordIds.clear();
    }

    public boolean isEnable() {
        return enable;
    }

    public void record(long ecoBillId, long ecoEntryId, String targetEntity, long targetId, long targetEntryId, String rule) {
        if (enable) {
            buffer.add(new Object[]{ORM.create().genLongId("t_pdm_effectrangerecord"), bomChange ? "1" : "0", ecoBillId,
                    ecoEntryId, targetEntity, targetId, targetEntryId, rule, new Date()});
        }
    }

    public void flush() {
        if (!enable || buffer.isEmpty()) {
            return;
        }
        EffectRangeProcessRecordOutput output = new EffectRangeProcessRecordOutput(INSERT_SQL, ROW_META);
        output.open();
        for (Object[] values : buffer) {
            output.write(values);
        }
        output.close();
        for (Object[] values : buffer) {
            processRecordIds.add(values[0]);
        }
        buffer.clear();
    }

    public List<Object> getProcessRecordIds() {
        return processRecordIds;
    }
}
