/*
 * Helpers of the batch BOM change: the data mutexes the pre-check takes on the BOMs it lets
 * through, and the size of the chunks handed to the change-notice route.
 */
package kd.mmc.pdm.common.util.batchbom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.operate.MutexHelper;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class BatchBOMUtils {

    public static final String BOM_ENTITY = "pdm_mftbom";

    /** The operation the batch change holds the BOM mutexes under. */
    public static final String MUTEX_OPKEY = "batchmodify";

    /** BOMs per change bill when the parameter is not set. */
    private static final int ECO_BATCH_SIZE = 50;

    /** BOMs per change bill: parameter batchBomEcoBatchSize, when it is a positive number. */
    public static int getParamBatchBOMEcoBatchSize() {
        String value = PdmParamSetHelper.getStringParamValue("batchBomEcoBatchSize");
        if (value != null && value.trim().matches("\\d{1,6}") && Integer.parseInt(value.trim()) > 0) {
            return Integer.parseInt(value.trim());
        }
        return ECO_BATCH_SIZE;
    }

    public static boolean requireMutex(DynamicObject bom, StringBuilder err) {
        return MutexHelper.require(BOM_ENTITY, String.valueOf(bom.getPkValue()), MUTEX_OPKEY, true, err);
    }

    public static void batchReleaseMutex(DynamicObjectCollection boms) {
        if (boms == null) {
            return;
        }
        for (DynamicObject bom : boms) {
            if (bom != null) {
                MutexHelper.release(BOM_ENTITY, MUTEX_OPKEY, String.valueOf(bom.getPkValue()));
            }
        }
    }
}
