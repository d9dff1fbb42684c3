/*
 * Host stand-in: deletes stored records.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Query.load(entity, filters)) {
            n += Store.delete(entity, o.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static int delete(MainEntityType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += Store.delete(type.getName(), pk) ? 1 : 0;
        }
        return n;
    }
}
