/*
 * Helpers of the engineering change platform.
 */
package kd.mmc.pdm.business.ecoplatform;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EcoUtils {

    private static final Log logger = LogFactory.getLog(EcoUtils.class);

    /**
     * Drops the cached records of the entity after the org's records were changed, so the next
     * read loads them again.
     */
    public static void refreshBaseDataCache(String entityNumber, Long orgId) {
        new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(entityNumber)).removeByFilterDt();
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
