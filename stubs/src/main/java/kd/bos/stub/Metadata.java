/*
 * Stand-in support (not part of the host's API): reads a form's or an entity's metadata from
 * metadata/<id>.json on the class path. Keys: "type" (bill, base, list, report, form), "entity"
 * (the entity the form edits, by default its own id), "app", "plugins" (class names in call
 * order), "listPlugins" (the plug-ins of the entity's list), "query"/"tree" (a report's data
 * plug-ins), "fields" (key: kind or, for a basedata field, the entity it refers to;
 * "mulbasedata:<entity>" for a multi-basedata field), "entries" (entry key: its fields, a
 * sub-entry as an object inside), "controls" (key: control class simple name), "defaults"
 * (header field: the value a new record starts with; a basedata field's is a pk, or "@user" /
 * "@org" for the current user / org), "defaultRows" (entries that start with one empty row on
 * new data), "items" (toolbar item or button: the operation it runs) and "opPlugins" (operation
 * key: the class of its server plug-in). An entity with
 * "view": "entity.entry" is a read view whose records are that entry's rows (see Store.all).
 * An entity without a metadata file gets an open type.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public final class Metadata {

    private static final Map<String, Map<String, Object>> FILES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Object> NONE = Collections.emptyMap();

    private Metadata() {
    }

    /** The raw metadata of a form or entity; empty when it has no file. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> of(String id) {
        return FILES.computeIfAbsent(id, k -> {
            try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + k + ".json")) {
                return in == null ? NONE : new ObjectMapper().readValue(in, Map.class);
            } catch (IOException e) {
                throw new IllegalStateException("metadata " + k + ": " + e.getMessage(), e);
            }
        });
    }

    public static boolean exists(String id) {
        return !of(id).isEmpty();
    }

    public static String str(String id, String key, String dflt) {
        Object v = of(id).get(key);
        return v == null ? dflt : v.toString();
    }

    @SuppressWarnings("unchecked")
    public static List<String> list(String id, String key) {
        Object v = of(id).get(key);
        return v == null ? Collections.emptyList() : (List<String>) v;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(String id, String key) {
        Object v = of(id).get(key);
        return v == null ? NONE : (Map<String, Object>) v;
    }

    /** The entity a form edits or lists. */
    public static String entityOf(String formId) {
        return str(formId, "entity", formId);
    }

    @SuppressWarnings("unchecked")
    public static MainEntityType entityType(String id) {
        return TYPES.computeIfAbsent(id, k -> {
            String entity = entityOf(k);
            Map<String, Object> meta = of(entity);
            MainEntityType t = new MainEntityType(entity, meta.isEmpty(), str(entity, "app", "pdm"));
            t.addProperty(new DynamicProperty("id", "long", null, null));
            addFields(t, (Map<String, Object>) meta.getOrDefault("fields", NONE));
            addEntries(t, (Map<String, Object>) meta.getOrDefault("entries", NONE));
            return t;
        });
    }

    @SuppressWarnings("unchecked")
    private static void addFields(DynamicObjectType t, Map<String, Object> fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (f.getValue() instanceof Map) {
                continue;
            }
            String kind = f.getValue().toString();
            switch (kind) {
                case "text": case "integer": case "long": case "decimal": case "boolean": case "date": case "combo":
                    t.addProperty(new DynamicProperty(f.getKey(), kind, null, null));
                    break;
                default:
                    if (kind.startsWith("mulbasedata:")) {
                        String ref = kind.substring("mulbasedata:".length());
                        DynamicObjectType rows = new DynamicObjectType(f.getKey(), false);
                        rows.addProperty(new DynamicProperty("id", "long", null, null));
                        rows.addProperty(new BasedataProp("fbasedataid", ref));
                        t.addProperty(new DynamicProperty(f.getKey(), "mulbasedata", ref, rows));
                    } else {
                        t.addProperty(new BasedataProp(f.getKey(), kind));
                    }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void addEntries(DynamicObjectType t, Map<String, Object> entries) {
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            DynamicObjectType rows = new DynamicObjectType(e.getKey(), false);
            rows.addProperty(new DynamicProperty("id", "long", null, null));
            rows.addProperty(new DynamicProperty("seq", "integer", null, null));
            Map<String, Object> fields = (Map<String, Object>) e.getValue();
            addFields(rows, fields);
            Map<String, Object> subs = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                if (f.getValue() instanceof Map) {
                    subs.put(f.getKey(), f.getValue());
                }
            }
            addEntries(rows, subs);
            t.addProperty(new DynamicProperty(e.getKey(), "entry", null, rows));
        }
    }
}
