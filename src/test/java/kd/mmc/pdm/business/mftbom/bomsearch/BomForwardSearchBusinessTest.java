/*
 * Explodes material 1001's BOM from bomsearch.json and lists the entry materials in output order.
 * It does so for three settings: no extra expansion, purchased-part expansion, and purchased-part
 * plus jump-level expansion. The lists differ only in which subtrees appear, so they show what
 * each flag adds.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Runner;
import kd.bos.stub.Store;
import kd.mmc.pdm.business.mftbom.bomsearch.Helper.BomForwardSearchBusinessParam;

/** Rules of the explosion the forward-search form does not reach: purchased parts and jump levels. */
class BomForwardSearchBusinessTest {

    /** Entry materials of A's explosion (B is a purchased part, D below B a jump level). */
    private static List<Long> explode(boolean purchaseExpand, boolean jumpLevelExpand) throws IOException, ParseException {
        // Each explode call reloads the data, so the three calls in one test do not see each
        // other's effects.
        Store.clear();
        Runner.loadData(new File("src/test/resources/mftbom/bomsearch.json"));
        // Only BOM entries whose valid and invalid dates bracket this day pass the filters built
        // below.
        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2024-06-01");
        BomForwardSearchBusinessParam p = new BomForwardSearchBusinessParam();
        p.setDemandCount(BigDecimal.ONE);
        p.setBomExpandConfig(Store.get("pdm_bomexpandconfig", 1637711947497568256L));
        p.setPurpose("A");
        p.setLevelCount(2);
        p.setPurexpand(purchaseExpand);
        p.setJumpLevelExpand(jumpLevelExpand);
        // Both filter sets keep audited (status C) BOMs with entries valid on the date. "first"
        // adds materialid 1001, the root of the explosion.
        QFilter[] all = {new QFilter("status", "=", "C"), new QFilter("entry.entryvaliddate", "<=", date),
            new QFilter("entry.entryinvaliddate", ">=", date)};
        QFilter[] first = {all[0], all[1], all[2], new QFilter("materialid", "=", 1001L)};
        DataSet ds = new BomForwardSearchBusiness(p).getDataSet(all, first, "A", false, date, 0L, "", "B", 0L, 0L, true);
        List<Long> out = new ArrayList<>();
        for (Row r : ds) {
            out.add(r.getLong("entrymaterialId"));
        }
        return out;
    }

    @Test
    void purchasedPartsAndJumpLevels() throws IOException, ParseException {
        // Without purchase expansion, 1002 is listed but not opened. With it, 1004 and 1005 follow
        // 1002, and 1005 appears again under 1003, once per parent. 1007 appears right after 1004
        // only when jump levels expand as well.
        assertEquals(List.of(1002L, 1003L, 1005L), explode(false, false));
        assertEquals(List.of(1002L, 1004L, 1005L, 1003L, 1005L), explode(true, false));
        assertEquals(List.of(1002L, 1004L, 1007L, 1005L, 1003L, 1005L), explode(true, true));
    }
}
