/*
 * Host stand-in: permissions. The current user holds every permission item in every org of the
 * store (bos_org): all-org permission, with the list of those orgs.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Store;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity,
            String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject o : Store.all("bos_org")) {
            orgs.add(Store.pk(o.getPkValue()));
        }
        return new HasPermOrgResult(true, orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        return getAllPermOrgs(userId, null, appId, entity, permItem);
    }
}
