/*
 * Host stand-in: function permissions. The current user holds every permission item in every
 * org of the store (bos_org, listed in store order); other users and unknown orgs are refused.
 * 1 means allowed.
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

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> ids = new ArrayList<>();
        if (userId == RequestContext.get().getCurrUserId()) {
            for (DynamicObject org : Store.all("bos_org")) {
                ids.add(Store.pk(org.getPkValue()));
            }
        }
        return new HasPermOrgResult(!ids.isEmpty(), ids);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewId, String appId, String entity, String permItem) {
        return getAllPermOrgs(userId, appId, entity, permItem);
    }
}
