/*
 * Mutable holder of the settings of one forward BOM explosion, with only getters and setters.
 * BomBatchSearchImpl.forwardSearch sets every field and passes the object to
 * BomForwardSearchBusiness. The field initialisers are what a caller gets for any setting it
 * leaves unset.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.Helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * BOM正查参数：展开的物料、组织、日期、展开设置和选项。
 */
public class BomForwardSearchBusinessParam {

    /**
     * Held as the text "false" or "true", not as a boolean; the batch search sets "false".
     */
    private String isLeaf = "false";
    /**
     * Defaults to 1; the batch search fills it from demandcount, which also gives 1 when that key
     * is absent or blank.
     */
    private BigDecimal demandCount = BigDecimal.ONE;
    private boolean issuperbom;
    private DynamicObject bomExpandConfig;
    /**
     * Starts true, unlike the other boolean settings here, which start false except topQuery.
     */
    private boolean purexpand = true;
    /**
     * In the batch search this is the purpose that BOMExpandConfigBusiness.getPurPose computes
     * from the material and configuration code.
     */
    private String purpose;
    /**
     * Defaults to 30. The batch search passes levelcount as given, so an absent levelcount sets 0
     * instead of keeping 30.
     */
    private int levelCount = 30;
    private boolean jumpLevelExpand;
    private boolean expandCoByproduct;
    private boolean isexpandbyroutebom;
    /**
     * The boxed ids (topOrgId, configcodeid, materialId, wbsId, replaceNo) stay null until set,
     * while versionId is a primitive long and starts at 0.
     */
    private Long topOrgId;
    private Date searchDate;
    private Long configcodeid;
    private Long materialId;
    private long versionId;
    private Long wbsId;
    private Long replaceNo;
    /**
     * The batch search passes showtype both here and as a separate argument of getDataSet.
     */
    private String showtype;
    /**
     * Starts true, and the batch search also sets it to true.
     */
    private boolean topQuery = true;
    private String sourceType;

    public String getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(String isLeaf) {
        this.isLeaf = isLeaf;
    }

    public BigDecimal getDemandCount() {
        return demandCount;
    }

    public void setDemandCount(BigDecimal demandCount) {
        this.demandCount = demandCount;
    }

    public boolean isIssuperbom() {
        return issuperbom;
    }

    public void setIssuperbom(boolean issuperbom) {
        this.issuperbom = issuperbom;
    }

    public DynamicObject getBomExpandConfig() {
        return bomExpandConfig;
    }

    public void setBomExpandConfig(DynamicObject bomExpandConfig) {
        this.bomExpandConfig = bomExpandConfig;
    }

    public boolean isPurexpand() {
        return purexpand;
    }

    public void setPurexpand(boolean purexpand) {
        this.purexpand = purexpand;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public int getLevelCount() {
        return levelCount;
    }

    public void setLevelCount(int levelCount) {
        this.levelCount = levelCount;
    }

    public boolean isJumpLevelExpand() {
        return jumpLevelExpand;
    }

    public void setJumpLevelExpand(boolean jumpLevelExpand) {
        this.jumpLevelExpand = jumpLevelExpand;
    }

    public boolean isExpandCoByproduct() {
        return expandCoByproduct;
    }

    public void setExpandCoByproduct(boolean expandCoByproduct) {
        this.expandCoByproduct = expandCoByproduct;
    }

    public boolean isIsexpandbyroutebom() {
        return isexpandbyroutebom;
    }

    public void setIsexpandbyroutebom(boolean isexpandbyroutebom) {
        this.isexpandbyroutebom = isexpandbyroutebom;
    }

    public Long getTopOrgId() {
        return topOrgId;
    }

    public void setTopOrgId(Long topOrgId) {
        this.topOrgId = topOrgId;
    }

    public Date getSearchDate() {
        return searchDate;
    }

    public void setSearchDate(Date searchDate) {
        this.searchDate = searchDate;
    }

    public Long getConfigcodeid() {
        return configcodeid;
    }

    public void setConfigcodeid(Long configcodeid) {
        this.configcodeid = configcodeid;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    public Long getWbsId() {
        return wbsId;
    }

    public void setWbsId(Long wbsId) {
        this.wbsId = wbsId;
    }

    public Long getReplaceNo() {
        return replaceNo;
    }

    public void setReplaceNo(Long replaceNo) {
        this.replaceNo = replaceNo;
    }

    public String getShowtype() {
        return showtype;
    }

    public void setShowtype(String showtype) {
        this.showtype = showtype;
    }

    public boolean isTopQuery() {
        return topQuery;
    }

    public void setTopQuery(boolean topQuery) {
        this.topQuery = topQuery;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
}
