/*
 * Host stand-in: the type of a data entity or of an entry's rows. An open type (an entity with
 * no metadata file, or a query result) gains a property for each name that is set on it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicProperty> props = new LinkedHashMap<>();
    private final boolean open;
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this(name, true);
    }

    public DynamicObjectType(String name, boolean open) {
        this.name = name;
        this.open = open;
    }

    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public synchronized void addProperty(DynamicProperty p) {
        p.setOrdinal(props.size());
        props.put(p.getName().toLowerCase(Locale.ROOT), p);
        if (p.getItemType() != null && !"mulbasedata".equals(p.getKind())) {
            p.getItemType().parent = this;
        }
    }

    public synchronized DynamicProperty getProperty(String name) {
        return name == null ? null : props.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(props.values());
        return c;
    }

    /** On an open type: adds a property whose kind follows the value written to it. */
    public synchronized DynamicProperty addFor(String name, Object value) {
        DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        String kind;
        if (value instanceof Long) {
            kind = "long";
        } else if (value instanceof Integer) {
            kind = "integer";
        } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            kind = "decimal";
        } else if (value instanceof Boolean) {
            kind = "boolean";
        } else if (value instanceof Date) {
            kind = "date";
        } else if (value instanceof DynamicObject) {
            kind = "object";
        } else if (value instanceof DynamicObjectCollection) {
            kind = "objects";
        } else {
            kind = "any";
        }
        p = new DynamicProperty(name, kind, null, null);
        addProperty(p);
        return p;
    }

    @Override
    public String toString() {
        return name;
    }
}
