/*
 * Host stand-in: the type of a main entity (a bill or a base data), read from its metadata.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String appId;

    public MainEntityType(String name, boolean open, String appId) {
        super(name, open);
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
