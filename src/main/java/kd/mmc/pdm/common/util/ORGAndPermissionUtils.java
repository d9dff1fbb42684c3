package kd.mmc.pdm.common.util;

import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织与权限工具
 */
public class ORGAndPermissionUtils {

    /**
     * The default org of a form: the current org when it has the org function of the view type,
     * otherwise the first org in which the user holds the permission item, otherwise 0.
     */
    public static Long getOrgByUserOrg(Long userId, Long orgId, String entityNum, String appId, String permItemId,
            String orgViewType) {
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, orgViewType)) {
            return orgId;
        }
        List<Long> orgs = PermissionServiceHelper.getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId)
                .getHasPermOrgs();
        return orgs == null || orgs.isEmpty() ? 0L : orgs.get(0);
    }
}
