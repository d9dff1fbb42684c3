/*
 * Host stand-in: base-data services. Base data is read from the store on every load here, so
 * there is no cache to clear. An org uses the base data records it created.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static void clearCache(DynamicObject obj) {
        // nothing is cached
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId == null ? 0L : orgId);
    }
}
