/*
 * One line of the batch BOM change log: the BOM, the change row it was written for, the message
 * and whether the BOM was changed.
 */
package kd.mmc.pdm.common.bom.batchmftbom;

import kd.bos.dataentity.entity.DynamicObject;

public class MFTBOMLogEntry {

    private final DynamicObject bom;
    private final DynamicObject entryRow;
    private final String message;
    private final boolean success;

    public MFTBOMLogEntry(DynamicObject bom, DynamicObject entryRow, String message, boolean success) {
        this.bom = bom;
        this.entryRow = entryRow;
        this.message = message;
        this.success = success;
    }

    public DynamicObject getBom() {
        return bom;
    }

    public DynamicObject getEntryRow() {
        return entryRow;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
