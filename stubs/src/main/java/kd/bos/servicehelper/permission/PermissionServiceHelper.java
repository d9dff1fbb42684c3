/*
 * Host stand-in: permission services. The current user holds every permission item in every
 * org of the store (bos_org) that has the asked function.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.stub.Store;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : Store.all("bos_org")) {
            long id = Store.pk(org.getPkValue());
            if (orgViewType == null || OrgUnitServiceHelper.checkOrgFunction(id, orgViewType)) {
                orgs.add(id);
            }
        }
        return new HasPermOrgResult(false, orgs);
    }
}
