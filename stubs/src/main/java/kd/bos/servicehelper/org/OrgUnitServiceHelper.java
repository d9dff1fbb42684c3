/*
 * Host stand-in for kd.bos.servicehelper.org.OrgUnitServiceHelper: org functions and relations.
 * An org (bos_org) has the functions listed in its "orgfunctions" text (comma separated, e.g.
 * "04" production); an org without that list has every function. Admin relations are read from
 * bos_org_structure (view, org, parent): the administrative view is view 1, and an org's admin
 * relation is the orgs below it in that view (all levels when the flag is true, direct children
 * otherwise), as a mutable list.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

public class OrgUnitServiceHelper {

    public static boolean checkOrgFunction(Long orgId, String orgFunction) {
        DynamicObject org = orgId == null ? null : Store.get("bos_org", orgId);
        if (org == null) {
            return false;
        }
        Object functions = org.containsProperty("orgfunctions") ? org.get("orgfunctions") : null;
        return functions == null || Arrays.asList(functions.toString().split(",")).contains(orgFunction);
    }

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
