/*
 * Stand-in of the sibling module kd.bd.mpdm: the background run of a replacement plan update.
 * It links each BOM entry of the log to the log row's plan and replace group, saves the BOMs,
 * and ends the log with runstatus "C" (done) or "D" (failed, with the message).
 */
package kd.bd.mpdm.formplugin.bombasedata;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReplacePlanUpdateBomRunner implements Runnable {

    private static final Log logger = LogFactory.getLog(ReplacePlanUpdateBomRunner.class);
    private final RequestContext ctx;
    private final Long logId;

    public ReplacePlanUpdateBomRunner(RequestContext ctx, Long logId) {
        this.ctx = ctx;
        this.logId = logId;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(ctx);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "mpdm_replaceplan_log");
        if (log == null) {
            return;
        }
        try {
            for (DynamicObject row : log.getDynamicObjectCollection("entryentity")) {
                long entryId = row.getLong("bomentryid");
                DynamicObject bom = BusinessDataServiceHelper.loadSingle("pdm_mftbom", "id",
                    new QFilter[] {new QFilter("entry.id", "=", entryId)});
                if (bom == null) {
                    row.set("result", "BOM entry " + entryId + " not found");
                    continue;
                }
                for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
                    if (entry.getLong("id") == entryId) {
                        entry.set("entryreplaceplan", row.get("replaceplan"));
                        entry.set("entryreplacegroup", row.getString("replacegroup"));
                    }
                }
                SaveServiceHelper.save(new DynamicObject[] {bom});
                row.set("result", "OK");
            }
            log.set("runstatus", "C");
        } catch (RuntimeException e) {
            logger.error(e);
            log.set("runstatus", "D");
            log.set("message", String.valueOf(e.getMessage()));
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
