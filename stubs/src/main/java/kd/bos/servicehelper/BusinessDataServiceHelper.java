/*
 * Host stand-in: loads whole records (with their entries and references) from the store.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

    /**
     * The select list is ignored and whole records come back, whereas the platform's load fills
     * only the fields named in select.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return Query.load(entity, filters).toArray(new DynamicObject[0]);
    }

    /**
     * The orderBy argument is dropped here, so records come back in the store query's order, not
     * sorted as the platform would sort them.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return load(entity, select, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get(type.getName(), pk);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> l = Query.load(entity, filters);
        return l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : Query.load(entity, filters)) {
            out.put(Store.pk(o.getPkValue()), o);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get(entity, pk);
            if (o != null) {
                out.put(Store.pk(pk), o);
            }
        }
        return out;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
