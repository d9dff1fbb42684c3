/*
 * Host stand-in: org relations, read from bos_org_structure (view, org, parent). The
 * administrative view is view 1; an org's admin relation is the orgs below it in that view
 * (all levels when the flag is true, direct children otherwise). The list is mutable.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean allLevels) {
        List<Long> out = new ArrayList<>();
        List<Long> parents = new ArrayList<>(orgIds);
        while (!parents.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject r : QueryServiceHelper.query("bos_org_structure", "org",
                    new QFilter[] {new QFilter("view", "=", 1L), new QFilter("parent", "in", parents)})) {
                long id = r.getLong("org");
                if (!out.contains(id) && !orgIds.contains(id)) {
                    out.add(id);
                    next.add(id);
                }
            }
            parents = allLevels ? next : new ArrayList<>();
        }
        return out;
    }
}
