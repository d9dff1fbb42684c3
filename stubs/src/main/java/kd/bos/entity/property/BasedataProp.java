/*
 * Host stand-in: a basedata (reference) property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String refEntity) {
        super(name, "basedata", refEntity, null);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
