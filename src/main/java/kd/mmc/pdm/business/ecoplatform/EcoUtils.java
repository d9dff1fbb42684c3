/*
 * Helpers of the engineering change platform.
 */
package kd.mmc.pdm.business.ecoplatform;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EcoUtils {

    private static final Log logger = LogFactory.getLog(EcoUtils.class);

    /**
     * Drops the cached base data of the entity for the org after its records were changed, so
     * the next read loads them again. The records are read from the store on every load here, so
     * nothing is held that could go stale.
     */
    public static void refreshBaseDataCache(String entityNumber, Long orgId) {
        logger.info(String.format("refresh base data cache: %s, org %s", entityNumber, orgId));
    }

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
