/*
 * Host stand-in: a data entity. Values are kept by property name; getters follow dotted paths
 * ("type.id") and "x_id" companions of references, and convert values. A reference read from
 * the store holds the referenced pk and is loaded from the store on first read; the pk of the
 * host's entity list (bos_entityobject) is the entity number, text.
 */
package kd.bos.dataentity.entity;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(key(p.getName()), ((DynamicProperty) p).defaultValue(this));
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal).getName());
    }

    public Object get(String name) {
        String k = key(name);
        DynamicProperty p = type.getProperty(name);
        if (p != null || values.containsKey(k)) {
            Object v = values.get(k);
            if (p != null && p.isReference() && v != null && !(v instanceof DynamicObject)) {
                v = Store.loadReference(p.getRefEntity(), v);
                values.put(k, v);
            }
            if (p != null && p.isCollection() && v == null) {
                v = p.defaultValue(this);
                values.put(k, v);
            }
            return v;
        }
        if (k.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.isReference()) {
                Object v = values.get(key(ref.getName()));
                if (v instanceof DynamicObject) {
                    return ((DynamicObject) v).getPkValue();
                }
                return v == null ? 0L : v;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            String k = key(name);
            if (k.endsWith("_id")) {
                DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
                if (ref != null && ref.isReference()) {
                    set(ref.getName(), value);
                    return;
                }
            }
            if (!type.isOpen()) {
                values.put(k, value);
                return;
            }
            p = type.addFor(name, value);
        }
        Object old = values.get(key(p.getName()));
        Object v = convert(p, value);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            c.setParent(this);
        }
        values.put(key(p.getName()), v);
        if (changes.hasListeners(p.getName())) {
            changes.firePropertyChange(p.getName(), old, v);
        }
    }

    /** Converts a value to the kind of the property it is written to. */
    public static Object convert(DynamicProperty p, Object v) {
        if (v instanceof LocaleString) {
            v = ((LocaleString) v).getLocaleValue();
        }
        switch (p.getKind()) {
            case "text":
            case "combo":
                if (v instanceof BigDecimal) {
                    return ((BigDecimal) v).toPlainString();
                }
                return v == null ? null : v.toString();
            case "long":
                return v == null ? 0L : toLong(v);
            case "integer":
                return v == null ? 0 : (int) toLong(v);
            case "decimal":
                return v == null ? BigDecimal.ZERO : toDecimal(v);
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "basedata":
                if (v instanceof DynamicObject || v == null) {
                    return v;
                }
                if (Store.textPk(p.getRefEntity())) {
                    return v.toString().trim().isEmpty() ? null : v.toString().trim();
                }
                return toLong(v) == 0 ? null : (Object) toLong(v);
            default:
                return v;
        }
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null && containsProperty(name)) {
            DynamicObjectCollection c = new DynamicObjectCollection(null, this);
            values.put(key(name), c);
            return c;
        }
        return (DynamicObjectCollection) v;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null ? null : new LocaleString(v.toString());
    }

    /** The raw values by lower-case property name (references may still be pks). */
    public Map<String, Object> rawValues() {
        return values;
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
        changes.addPropertyChangeListener(propertyName, l);
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return changes.getPropertyChangeListeners();
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        if (l instanceof PropertyChangeListenerProxy) {
            PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) l;
            changes.removePropertyChangeListener(proxy.getPropertyName(), (PropertyChangeListener) proxy.getListener());
        } else {
            changes.removePropertyChangeListener(l);
        }
    }

    /**
     * A deep copy: entries are copied row by row. With {@code refsAsPk} references are kept as
     * their pks (as the store keeps them), otherwise the same referenced objects are kept.
     */
    public DynamicObject copy(boolean refsAsPk, boolean clearPk) {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            DynamicProperty p = type.getProperty(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    DynamicObject r = row.copy(refsAsPk, clearPk);
                    r.setParent(rows);
                    rows.add(r);
                }
                v = rows;
            } else if (v instanceof DynamicObject && refsAsPk && p != null && p.isReference()) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.values.put(e.getKey(), v);
        }
        if (clearPk && c.values.containsKey("id")) {
            c.values.put("id", 0L);
        }
        c.state.setFromDatabase(state.getFromDatabase() && !clearPk);
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
