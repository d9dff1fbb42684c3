/*
 * Host stand-in: the organizations a user holds a permission for.
 */
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> orgIds;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> orgIds) {
        this.allOrgPerm = allOrgPerm;
        this.orgIds = orgIds;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return orgIds;
    }
}
