/*
 * Each entry carries its material, auxiliary property, version, validity and ECN dates, ECN id,
 * ECN version label and sequence. The constructor puts the entry straight into its BOMBean's entry
 * list, and the setters fill in the other fields afterwards.
 */
package kd.mmc.pdm.common.bom.bean;

import java.util.Date;

/**
 * BOM分录（ECN校验用）：an entry of a BOMBean; creating it adds it to that BOM. Only the
 * unreachable ECN check of BOMSearchRptQuery names it, so it holds just the members that check
 * calls.
 */
public class BOMEntryBean {

    private final long entryId;
    private long materialid;
    private long materialaux;
    private long bomvison;
    private Date validdate;
    private Date invaliddate;
    /**
     * The ECN dates are kept apart from validdate and invaliddate, and only the plain validity
     * dates can be read back.
     */
    private Date ecnValiddate;
    private Date ecnInvaliddate;
    private long ecnid;
    private String ecnVison;
    private long seq;

    /**
     * entryId is set before the entry joins bom.getEntries(). Until the setters run, the listed
     * entry holds zeros and nulls. A null bom throws NullPointerException, and the list does not
     * reject a second entry with the same id.
     */
    public BOMEntryBean(BOMBean bom, long entryId) {
        this.entryId = entryId;
        bom.getEntries().add(this);
    }

    public void setMaterialid(long materialid) {
        this.materialid = materialid;
    }

    public void setMaterialaux(long materialaux) {
        this.materialaux = materialaux;
    }

    public void setBomvison(long bomvison) {
        this.bomvison = bomvison;
    }

    public Date getValiddate() {
        return validdate;
    }

    public void setValiddate(Date validdate) {
        this.validdate = validdate;
    }

    public Date getInvaliddate() {
        return invaliddate;
    }

    public void setInvaliddate(Date invaliddate) {
        this.invaliddate = invaliddate;
    }

    /**
     * The underscored setter names differ from the field names, so callers must use these names.
     */
    public void setEcn_validdate(Date ecnValiddate) {
        this.ecnValiddate = ecnValiddate;
    }

    public void setEcn_invaliddate(Date ecnInvaliddate) {
        this.ecnInvaliddate = ecnInvaliddate;
    }

    public void setEcnid(long ecnid) {
        this.ecnid = ecnid;
    }

    public void setEcn_vison(String ecnVison) {
        this.ecnVison = ecnVison;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }
}
