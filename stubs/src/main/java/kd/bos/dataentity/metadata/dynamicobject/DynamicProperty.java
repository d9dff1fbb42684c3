/*
 * Host stand-in: one property of a DynamicObjectType. Its kind is one of text, integer, long,
 * decimal, boolean, date, combo, basedata, mulbasedata and entry; a basedata or mulbasedata
 * property names the entity it refers to, an entry property holds the type of its rows.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private int ordinal;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isReference() {
        return "basedata".equals(kind);
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }

    public Object defaultValue(Object owner) {
        switch (kind) {
            case "text":
            case "combo":
                return "";
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "entry":
            case "mulbasedata":
                return new DynamicObjectCollection(itemType, owner);
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
