/*
 * Stand-in of the sibling module's kd.bd.mpdm.common.utils.ECNLocalCacheUtils: turns a whole
 * eco object (header, entries, references by pk, id) into a Base64 string for a page cache, and
 * back. With the cache type "lccache" the string is kept in a local in-process cache and only
 * its key is handed out.
 */
package kd.bd.mpdm.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Metadata;

public class ECNLocalCacheUtils {

    public static final String LOCAL_CACHE = "lccache";
    private static final String TYPE = "$type";
    private static final Map<String, String> LOCAL = new ConcurrentHashMap<>();

    public static String serializeToBase64(DynamicObject obj, String cacheType) {
        if (obj == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(node(obj));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String s = Base64.getEncoder().encodeToString(bytes.toByteArray());
        if (LOCAL_CACHE.equals(cacheType)) {
            String key = LOCAL_CACHE + ":" + obj.getPkValue();
            LOCAL.put(key, s);
            return key;
        }
        return s;
    }

    /** The object read back, or null when the string cannot be read. */
    @SuppressWarnings("unchecked")
    public static DynamicObject deSerializeFromBase64(String s, String cacheType) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        if (s.startsWith(LOCAL_CACHE + ":")) {
            s = LOCAL.get(s);
            if (s == null) {
                return null;
            }
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            Map<String, Object> node = (Map<String, Object>) in.readObject();
            DynamicObject obj = new DynamicObject(Metadata.entityType((String) node.get(TYPE)));
            fill(obj, node);
            return obj;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
            return null;
        }
    }

    /** Drops the local-cache copy of the eco object with this id. */
    public static void removeLocalCache(Long id) {
        LOCAL.remove(LOCAL_CACHE + ":" + id);
    }

    private static LinkedHashMap<String, Object> node(DynamicObject obj) {
        LinkedHashMap<String, Object> node = new LinkedHashMap<>();
        node.put(TYPE, obj.getDynamicObjectType().getName());
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            DynamicProperty p = obj.getDynamicObjectType().getProperty(e.getKey());
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                ArrayList<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(node(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = p != null && p.isReference() ? ((DynamicObject) v).getPkValue() : node((DynamicObject) v);
            } else if (v != null && !(v instanceof java.io.Serializable)) {
                v = v.toString();
            }
            node.put(e.getKey(), v);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> node) {
        for (Map.Entry<String, Object> e : node.entrySet()) {
            if (TYPE.equals(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof List) {
                DynamicProperty p = obj.getDynamicObjectType().getProperty(e.getKey());
                DynamicObjectCollection rows = p != null && p.isCollection()
                    ? obj.getDynamicObjectCollection(e.getKey())
                    : new DynamicObjectCollection(new DynamicObjectType(e.getKey(), true), obj);
                rows.clear();
                for (Object r : (List<Object>) v) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    row.setParent(rows);
                    fill(row, (Map<String, Object>) r);
                    rows.add(row);
                }
                obj.set(e.getKey(), rows);
            } else if (v instanceof Map) {
                Map<String, Object> n = (Map<String, Object>) v;
                DynamicObject o = new DynamicObject(Metadata.entityType((String) n.get(TYPE)));
                fill(o, n);
                obj.set(e.getKey(), o);
            } else {
                obj.set(e.getKey(), v);
            }
        }
    }
}
