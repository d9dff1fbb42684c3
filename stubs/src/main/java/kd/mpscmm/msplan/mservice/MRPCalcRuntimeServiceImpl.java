/*
 * Stand-in of the planning module's calculation runtime service (mpscmm/msplan
 * IMRPCalcRuntimeService), registered by name in DispatchServiceHelper. It keeps the run in
 * its log entity: initRuntime creates the log row (calculatestatus "A", waiting); startCalc
 * marks it running ("D"), does no calculation of its own (that is the planning engine's) and
 * finishes the run ("C", with enddate). Both return the log row's id.
 */
package kd.mpscmm.msplan.mservice;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MRPCalcRuntimeServiceImpl {

    public Long initRuntime(String logEntity) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntity);
        log.set("calculatestatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {log});
        return (Long) log.getPkValue();
    }

    public Long startCalc(Long ctxId, Object calcParam, Long orgId, String orgName, String formId, String title,
            String logEntity) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(ctxId, logEntity);
        log.set("calculatestatus", "D");
        SaveServiceHelper.update(log);
        log.set("calculatestatus", "C");
        log.set("enddate", new Date());
        SaveServiceHelper.update(log);
        return ctxId;
    }
}
