/*
 * Stand-in of the cost module's BOM sync (kd.mmc.fmm): pushing saved BOMs to costing is that
 * module's work; here the call is only logged.
 */
package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BomSyncCostUtils {

    private static final Log logger = LogFactory.getLog(BomSyncCostUtils.class);

    public static void syncCost(DynamicObject[] boms) {
        for (DynamicObject bom : boms) {
            logger.info("cost sync of BOM " + bom.getString("number"));
        }
    }
}
