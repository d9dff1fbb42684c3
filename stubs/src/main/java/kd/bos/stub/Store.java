/*
 * Stand-in support (not part of the host's API): the in-memory store, one table per entity.
 * Saved records are kept as copies whose references hold only the referenced pk; a loaded
 * record is a fresh copy, and its references are read from the store when first reached.
 * The host's entity list (bos_entityobject, keyed by entity number) is the metadata directory:
 * one record per metadata file, its id and number the file's id.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);
    private static final String ENTITY_OBJECT = "bos_entityobject";

    private Store() {
    }

    public static void clear() {
        TABLES.clear();
    }

    public static long genId() {
        return IDS.incrementAndGet();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Whether the entity's pk is text: the host's entity list, keyed by entity number. */
    public static boolean textPk(String entity) {
        return ENTITY_OBJECT.equals(entity);
    }

    public static long pk(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null || pk.toString().trim().isEmpty()) {
            return 0L;
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
    }

    /** Stores the record (new ids for it and its rows where they have none). */
    public static void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDynamicObjectType().getName();
        Map<Long, DynamicObject> t = table(entity);
        synchronized (t) {
            t.put(pk(obj.getPkValue()), obj.copy(true, false));
        }
        obj.getDataEntityState().setFromDatabase(true);
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getDynamicObjectType().getProperty("id") != null && pk(obj.getPkValue()) == 0) {
            obj.set("id", genId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if ("entry".equals(((DynamicProperty) p).getKind())) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                    if (row.getDynamicObjectType().getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                }
            }
        }
    }

    public static boolean exists(String entity, Object pk) {
        Map<Long, DynamicObject> t = table(entity);
        synchronized (t) {
            return t.containsKey(pk(pk));
        }
    }

    /** A fresh copy of the stored record, or null. */
    public static DynamicObject get(String entity, Object pk) {
        if (ENTITY_OBJECT.equals(entity)) {
            return entityObjects().stream().filter(o -> o.getPkValue().equals(String.valueOf(pk))).findFirst()
                .orElse(null);
        }
        Map<Long, DynamicObject> t = table(entity);
        DynamicObject o;
        synchronized (t) {
            o = t.get(pk(pk));
        }
        if (o == null) {
            return null;
        }
        DynamicObject c = o.copy(false, false);
        c.getDataEntityState().setFromDatabase(true);
        return c;
    }

    public static DynamicObject loadReference(String entity, Object pk) {
        return entity == null ? null : get(entity, pk);
    }

    /** Fresh copies of all records of the entity, in the order they were first stored. */
    public static List<DynamicObject> all(String entity) {
        if (ENTITY_OBJECT.equals(entity)) {
            return entityObjects();
        }
        if (Metadata.str(entity, "view", null) != null) {
            return viewRows(entity, Metadata.str(entity, "view", null));
        }
        Map<Long, DynamicObject> t = table(entity);
        List<DynamicObject> out = new ArrayList<>();
        synchronized (t) {
            for (DynamicObject o : t.values()) {
                DynamicObject c = o.copy(false, false);
                c.getDataEntityState().setFromDatabase(true);
                out.add(c);
            }
        }
        return out;
    }

    public static boolean delete(String entity, Object pk) {
        Map<Long, DynamicObject> t = table(entity);
        synchronized (t) {
            return t.remove(pk(pk)) != null;
        }
    }

    private static List<DynamicObject> entityObjects() {
        MainEntityType type = new MainEntityType(ENTITY_OBJECT, false, "bos");
        type.addProperty(new DynamicProperty("id", "text", null, null));
        type.addProperty(new DynamicProperty("number", "text", null, null));
        List<DynamicObject> out = new ArrayList<>();
        try (java.util.stream.Stream<java.nio.file.Path> files =
                java.nio.file.Files.list(java.nio.file.Paths.get(Store.class.getResource("/metadata").toURI()))) {
            for (String file : files.map(f -> f.getFileName().toString()).sorted().toList()) {
                DynamicObject o = new DynamicObject(type);
                o.set("id", file.substring(0, file.length() - ".json".length()));
                o.set("number", o.getPkValue());
                out.add(o);
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /**
     * Loads a data file's records: entity id to a list of records; a basedata field holds the
     * referenced pk, a multi-basedata field a list of pks, an entry a list of row objects.
     */
    @SuppressWarnings("unchecked")
    public static void load(Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            MainEntityType type = Metadata.entityType(e.getKey());
            for (Object rec : (List<Object>) e.getValue()) {
                DynamicObject obj = new DynamicObject(type);
                fill(obj, (Map<String, Object>) rec);
                save(obj);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void fill(DynamicObject obj, Map<String, Object> values) {
        for (Map.Entry<String, Object> v : values.entrySet()) {
            DynamicProperty p = obj.getDynamicObjectType().getProperty(v.getKey());
            Object value = v.getValue();
            if (value instanceof List && p != null && p.isCollection()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object r : (List<Object>) value) {
                    DynamicObject row = rows.addNew();
                    if ("mulbasedata".equals(p.getKind())) {
                        row.set("fbasedataid", r);
                    } else {
                        fill(row, (Map<String, Object>) r);
                    }
                }
            } else if (value instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(null, obj);
                for (Object r : (List<Object>) value) {
                    DynamicObject row = rows.addNew();
                    fill(row, (Map<String, Object>) r);
                }
                obj.set(v.getKey(), rows);
            } else if (value instanceof Integer && (p == null || "long".equals(p.getKind()) || p.isReference())) {
                obj.set(v.getKey(), ((Integer) value).longValue());
            } else if (value instanceof Double) {
                obj.set(v.getKey(), new java.math.BigDecimal(value.toString()));
            } else {
                obj.set(v.getKey(), value);
            }
        }
    }

    /**
     * The records of an entry view (metadata "view": "entity.entry"): one per entry row of the
     * stored records, with the row's id and the row's values of the view's fields.
     */
    private static List<DynamicObject> viewRows(String entity, String view) {
        String[] pe = view.split("\\.");
        MainEntityType type = Metadata.entityType(entity);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject parent : all(pe[0])) {
            for (DynamicObject row : parent.getDynamicObjectCollection(pe[1])) {
                DynamicObject o = new DynamicObject(type);
                for (IDataEntityProperty p : type.getProperties()) {
                    if (row.getDynamicObjectType().getProperty(p.getName()) != null) {
                        o.set(p.getName(), row.get(p.getName()));
                    }
                }
                out.add(o);
            }
        }
        return out;
    }
}
