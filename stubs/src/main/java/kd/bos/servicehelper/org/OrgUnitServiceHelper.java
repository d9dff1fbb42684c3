/*
 * Host stand-in: org unit services. An org has a function (view type, e.g. "04" production) when
 * its bos_org record lists it in "orgfunctions" (comma separated); a record without that field
 * has every function.
 */
package kd.bos.servicehelper.org;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgUnitServiceHelper {

    public static boolean checkOrgFunction(Long orgId, String orgViewType) {
        DynamicObject org = orgId == null ? null : Store.get("bos_org", orgId);
        if (org == null) {
            return false;
        }
        if (!org.containsProperty("orgfunctions") || org.get("orgfunctions") == null) {
            return true;
        }
        return Arrays.asList(org.getString("orgfunctions").split("\\s*,\\s*")).contains(orgViewType);
    }
}
