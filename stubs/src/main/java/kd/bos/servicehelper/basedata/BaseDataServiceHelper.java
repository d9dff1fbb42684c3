/*
 * Host stand-in: base-data services. Base data is read from the store on every load here, so
 * there is no cache to clear.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {

    public static void clearCache(DynamicObject obj) {
        // nothing is cached
    }
}
