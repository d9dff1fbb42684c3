/*
 * Holds the entryentitys grid column keys that each change type shows, as shared arrays.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

/**
 * 工程变更申请平台常量：网格 entryentitys 中按变更类型显示的列
 */
public class EcoApplyPlatformConst {

    /** 变更类型 A（BOM变更）显示的列：BOM变更类型、BOM编码 */
    public static final String[] BOMCHANGETYPE_FIELDS = {"pentrybomtype", "pentrybomid"};

    /** 变更类型 B（工艺路线变更）显示的列：工艺路线编码 */
    public static final String[] ROUTECHANGETYPE_FIELDS = {"pentryroute"};

    /**
     * Private, so no instance is made.
     */
    private EcoApplyPlatformConst() {
    }
}
