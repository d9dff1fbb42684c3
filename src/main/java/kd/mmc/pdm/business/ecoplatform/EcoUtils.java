/*
 * Helpers of the engineering change platform.
 */
package kd.mmc.pdm.business.ecoplatform;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;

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
}
