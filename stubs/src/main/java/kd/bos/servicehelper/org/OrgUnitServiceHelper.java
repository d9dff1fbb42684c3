/*
 * Host stand-in for kd.bos.servicehelper.org.OrgUnitServiceHelper: org functions. An org (bos_org)
 * has the functions listed in its "orgfunctions" text (comma separated, e.g. "04" production);
 * an org without that list has every function.
 */
package kd.bos.servicehelper.org;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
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
}
