/*
 * Host stand-in: permission checks. The current user is granted every org in the store
 * (bos_org), listed in store order.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Store;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.all("bos_org")) {
            ids.add(Store.pk(org.getPkValue()));
        }
        return new HasPermOrgResult(true, ids);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewId, String appId, String entity, String permItem) {
        return getAllPermOrgs(userId, appId, entity, permItem);
    }
}
