/*
 * Host stand-in for kd.bos.servicehelper.permission.PermissionServiceHelper: the current user is
 * granted every org in the store (bos_org), listed one by one.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Store;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject o : Store.all("bos_org")) {
            orgs.add(Store.pk(o.getPkValue()));
        }
        return new HasPermOrgResult(false, orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItem) {
        return getAllPermOrgs(userId, appId, entityNum, permItem);
    }
}
