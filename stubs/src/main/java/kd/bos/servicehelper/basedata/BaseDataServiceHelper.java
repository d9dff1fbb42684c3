/*
 * Host stand-in: base data services. The base data filter of an org keeps the records that the
 * org created (a new QFilter on each call).
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId == null ? 0L : orgId);
    }
}
