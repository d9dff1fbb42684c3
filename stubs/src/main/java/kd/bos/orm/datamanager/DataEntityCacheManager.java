/*
 * Host stand-in: the ORM's cache of loaded records of an entity. The store here keeps no such
 * cache (every load reads a fresh copy), so clearing it only records the call.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {

    private final DynamicObjectType type;

    public DataEntityCacheManager(DynamicObjectType type) {
        this.type = type;
    }

    public void removeByFilterDt() {
        // nothing of the type is cached between loads
    }
}
