/*
 * Host stand-in for kd.bos.servicehelper.basedata.BaseDataServiceHelper: the filter of the base
 * data records an org may use. Here an org uses the records it created.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId == null ? 0L : orgId);
    }
}
