/*
 * Stand-in for the planning module's batch task event handler: the class registered on a
 * BatchTask (registBizClass) handles one event map at a time.
 */
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.Map;

public interface IBatchTaskEvent {

    void execute(Map<String, Object> event);
}
