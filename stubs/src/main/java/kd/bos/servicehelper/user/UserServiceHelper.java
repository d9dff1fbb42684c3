/*
 * Host stand-in: users (bos_user). The main org is the dpt of the user's first entryentity row
 * that is not a part-time job; 0 when there is none.
 */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class UserServiceHelper {

    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.get("bos_user", userId);
        if (user == null || user.getDynamicObjectType().getProperty("entryentity") == null) {
            return 0L;
        }
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            if (!row.getBoolean("ispartjob") && row.getLong("dpt_id") > 0) {
                return row.getLong("dpt_id");
            }
        }
        return 0L;
    }
}
