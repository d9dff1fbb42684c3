package kd.mmc.pdm.business.ecoplatform;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工程变更工具
 */
public class EcoUtils {

    /**
     * The org's default eco type: the enabled, audited "pdm_ecotype" of that org marked
     * "isdefault"; null when the org has none.
     */
    public static DynamicObject getDefaultEcoType(long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.and(new QFilter("isdefault", "=", true));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] types = BusinessDataServiceHelper.load("pdm_ecotype", "id,number,name,adjustacttime,pendingqtytype,statustype",
                new QFilter[] { filter });
        return types == null || types.length == 0 ? null : types[0];
    }
}
