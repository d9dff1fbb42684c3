/*
 * Holds this module's error codes. BOM_SEARCH_DEAD takes one message argument through %s.
 */
package kd.mmc.pdm.common.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * PDM错误码。
 */
public class PDMErrorCode {

    /** BOM正查出现死循环或展开失败；参数为原因。 */
    public static final ErrorCode BOM_SEARCH_DEAD = new ErrorCode("mmc.pdm.bomSearchDead", "%s");

    private PDMErrorCode() {
    }
}
