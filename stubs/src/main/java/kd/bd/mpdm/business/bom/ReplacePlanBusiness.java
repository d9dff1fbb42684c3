/*
 * Stand-in of the sibling module kd.bd.mpdm: the replacement plan business.
 * getEffectBomEntryIdSet gives the BOM entries (pdm_mftbom.entry) of the org's BOMs that a plan
 * can be applied to, one group per BOM (key: the BOM id). Add mode: the BOM holds every main
 * material of the plan as a component without a plan; the group is those entries. Update mode:
 * the entries already linked to the plan. insertExecLogByOne writes the execution log
 * mpdm_replaceplan_log (runstatus "B", one row per BOM entry) and returns its id.
 */
package kd.bd.mpdm.business.bom;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReplacePlanBusiness {

    public Map<String, Set<Long>> getEffectBomEntryIdSet(Long bizOrgId, Long replacePlanId, boolean isAdd) {
        Map<String, Set<Long>> groups = new LinkedHashMap<>();
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(replacePlanId, "mpdm_replaceplan");
        if (plan == null) {
            return groups;
        }
        Set<Long> mainMaterials = new HashSet<>();
        for (DynamicObject row : plan.getDynamicObjectCollection("mainmaterentry")) {
            DynamicObject mft = row.getDynamicObject("material");
            if (mft != null && mft.getDynamicObject("masterid") != null) {
                mainMaterials.add(mft.getDynamicObject("masterid").getLong("id"));
            }
        }
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "id",
            new QFilter[] {new QFilter("createorg", "=", bizOrgId)});
        for (DynamicObject bom : boms) {
            Set<Long> entryIds = new HashSet<>();
            Set<Long> found = new HashSet<>();
            for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
                long planId = entry.getDynamicObject("entryreplaceplan") == null ? 0L
                    : entry.getDynamicObject("entryreplaceplan").getLong("id");
                long materialId = entry.getDynamicObject("entrymaterialid") == null ? 0L
                    : entry.getDynamicObject("entrymaterialid").getLong("id");
                if (isAdd ? planId == 0L && mainMaterials.contains(materialId) : planId == replacePlanId) {
                    entryIds.add(entry.getLong("id"));
                    found.add(materialId);
                }
            }
            if (!entryIds.isEmpty() && (!isAdd || found.containsAll(mainMaterials))) {
                groups.put(String.valueOf(bom.getLong("id")), entryIds);
            }
        }
        return groups;
    }

    public Long insertExecLogByOne(Long replacePlanId, Map<String, Set<Long>> groupToEntryIds, Long orgId,
            String opKey) {
        if (groupToEntryIds == null || groupToEntryIds.isEmpty()) {
            return 0L;
        }
        DynamicObject log = ORM.create().newDynamicObject("mpdm_replaceplan_log");
        log.set("org", orgId);
        log.set("opkey", opKey);
        log.set("runstatus", "B");
        log.set("createtime", new Date());
        DynamicObjectCollection rows = log.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String, Set<Long>> group : groupToEntryIds.entrySet()) {
            for (Long entryId : group.getValue()) {
                DynamicObject row = rows.addNew();
                row.set("replaceplan", replacePlanId);
                row.set("replacegroup", group.getKey());
                row.set("bomentryid", entryId);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
        return log.getLong("id");
    }
}
