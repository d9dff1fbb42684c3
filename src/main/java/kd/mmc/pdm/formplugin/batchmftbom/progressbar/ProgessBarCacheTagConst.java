/*
 * Names the page-cache and control keys through which the batch BOM progress form and its
 * background job share state. Every value is stored as a string, and flags are set to "1".
 */
package kd.mmc.pdm.formplugin.batchmftbom.progressbar;

public class ProgessBarCacheTagConst {

    /** 进度. */
    public static final String OPPROGRESSPRO = "opProgressPro";

    /**
     * Run state: blank before start, "0" while running, and "1" once the user confirms an exit.
     */
    public static final String OPPROGRESSSTOP = "opProgressStop";

    public static final String PROGRESSBAR = "progressbarap";

    /** 提示label. */
    public static final String LBLPROGRESS = "lblprogress";

    /**
     * Total number of BOMs, stored as a decimal string.
     */
    public static final String DEALNUM = "dealnum";

    /** 步骤名称. */
    public static final String STEPTITLENAME = "steptitlename";

    /** 是否完成. */
    public static final String ISCOMPLETE = "iscomplete";

    /** 退出确认后标记. */
    public static final String AFTERCONFIRM = "afterconfirm";

    /** 出现业务逻辑异常. */
    public static final String BFEXCEPTIONTAG = "bfexceptionTag";

    /** 业务逻辑异常记录. */
    public static final String OPEXCEPTION = "opexception";

    /** 成功数量 */
    public static final String SUCCESSNUM = "successNumFormBar";

    /** 失败数量 */
    public static final String ERRORNUM = "errorNumFormBar";

    /** 失败原因提示 */
    public static final String ERRORMSG = "errorMsgFormBar";

}
