/*
 * Host stand-in: function permissions. The current user holds every permission item in every
 * org of the store (bos_org); other users and unknown orgs are refused. 1 means allowed.
 */
package kd.bos.servicehelper.permission;

import kd.bos.context.RequestContext;
import kd.bos.stub.Store;

public class PermissionServiceHelper {

    public static int checkFunctionPermission(long userId, long orgId, String entity, String permItem) {
        return userId == RequestContext.get().getCurrUserId() && Store.exists("bos_org", orgId) ? 1 : 0;
    }

    public static int checkPermission(long userId, Long orgId, String appId, String entity, String permItem) {
        return orgId == null ? 0 : checkFunctionPermission(userId, orgId, entity, permItem);
    }
}
