/*
 * Host stand-in: base-data services. Base data is read from the store on every load here, so
 * there is no cache to clear. An org sees the base data it created (createorg) or, for an
 * entity without createorg, the records it uses (useorg); an entity with neither is shared.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;

public class BaseDataServiceHelper {

    public static void clearCache(DynamicObject obj) {
        // nothing is cached
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        DynamicObjectType t = Metadata.entityType(entity);
        if (t.getProperty("createorg") != null) {
            return new QFilter("createorg", "=", orgId);
        }
        if (t.getProperty("useorg") != null) {
            return new QFilter("useorg", "=", orgId);
        }
        return new QFilter("id", "!=", 0L);
    }
}
