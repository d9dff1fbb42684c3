/*
 * Host stand-in: function permissions. The current user holds every permission item in every
 * org of the store (bos_org); other users and unknown orgs are refused. 1 means allowed.
 * getAllPermOrgs lists those orgs one by one.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Store;

public class PermissionServiceHelper {

    public static int checkFunctionPermission(long userId, long orgId, String entity, String permItem) {
        return userId == RequestContext.get().getCurrUserId() && Store.exists("bos_org", orgId) ? 1 : 0;
    }

    public static int checkPermission(long userId, Long orgId, String appId, String entity, String permItem) {
        return orgId == null ? 0 : checkFunctionPermission(userId, orgId, entity, permItem);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItem) {
        List<Long> orgs = new ArrayList<>();
        if (userId != null && userId == RequestContext.get().getCurrUserId()) {
            for (DynamicObject o : Store.all("bos_org")) {
                orgs.add(Store.pk(o.getPkValue()));
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItem) {
        return getAllPermOrgs(Long.valueOf(userId), appId, entityNum, permItem);
    }
}
