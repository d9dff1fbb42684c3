package kd.mmc.pdm.common.bom;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.mmc.pdm.common.bom.bean.BOMBean;

/**
 * BOM展开（ECN校验）. Only the unreachable ECN check of BOMSearchRptQuery names it, so it has
 * just the members that check calls and no logic of its own.
 */
public class BOMExplosion {

    private final BOMBean bom;

    public BOMExplosion(BOMBean bom) {
        this.bom = bom;
    }

    public Set<Long> filter(Date date) {
        return new HashSet<>();
    }
}
