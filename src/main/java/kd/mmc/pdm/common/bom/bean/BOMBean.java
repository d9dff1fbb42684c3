package kd.mmc.pdm.common.bom.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * BOM（ECN校验用）：a BOM header and its entries. Only the unreachable ECN check of
 * BOMSearchRptQuery names it, so it holds just the members that check calls.
 */
public class BOMBean {

    private final long id;
    private String number;
    private String materialid;
    private long bomvison;
    private final List<BOMEntryBean> entries = new ArrayList<>();

    public BOMBean(long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setMaterialid(String materialid) {
        this.materialid = materialid;
    }

    public void setBomvison(long bomvison) {
        this.bomvison = bomvison;
    }

    public List<BOMEntryBean> getEntries() {
        return entries;
    }
}
