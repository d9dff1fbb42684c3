/*
 * Stand-in of the SDK extension point kd.sdk.mmc.pdm.IHandlePdmBomEcoServiceSdk: told about each
 * BOM written into a row of the engineering change bill.
 */
package kd.sdk.mmc.pdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public interface IHandlePdmBomEcoServiceSdk {

    void bomPropertyChanged(IFormView view, String fieldKey, DynamicObject oldBom, DynamicObject newBom, int row);
}
