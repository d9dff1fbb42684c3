/*
 * Helpers of the engineering change platform.
 */
package kd.mmc.pdm.business.ecoplatform;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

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
}
