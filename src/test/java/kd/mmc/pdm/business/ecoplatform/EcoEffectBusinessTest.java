/*
 * Checks the two ECO effect businesses against effect.json. getEffectAllData turns an id set into
 * the ECO bill, child BOM and BOM entry id sets, and those sets feed the difference step. For
 * orders, that step is genDiffStockData; for routes it is genDiffManuftechData, and both return
 * one map per difference row. Each test reduces the rows to "orderentryid detail" strings, so the
 * list assertions check both content and row order.
 */
package kd.mmc.pdm.business.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.bos.stub.Store;

class EcoEffectBusinessTest {

    @BeforeEach
    void load() throws Exception {
        // The route test deletes a stored record, so the store is cleared and reloaded before
        // every test to keep each one independent of the others.
        Store.clear();
        Runner.loadData(new File("src/test/resources/ecoplatform/effect.json"));
    }

    /**
     * Keeps row order, so for example a row with orderentryid 8011 and materialnumber WHEEL
     * becomes "8011 WHEEL".
     */
    private static List<String> keys(List<Map<String, Object>> rows, String detail) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            out.add(r.get("orderentryid") + " " + r.get(detail));
        }
        return out;
    }

    @Test
    void stockDifferencesSkipClosedRowsAndDoneChanges() {
        GetEcoEffectOrderBusiness b = GetEcoEffectOrderBusiness.getInstance();
        Map<String, Set<Long>> all = b.getEffectAllData(Set.of(7011L), false, true);
        assertEquals(Set.of(701L), all.get("ecoBillIdSet"));
        assertEquals(Set.of(501L), all.get("childBomIdSet"));
        assertEquals(Set.of(6011L, 6012L, 6013L), all.get("allEcoBomEntryIdSet"));
        List<Map<String, Object>> rows = b.genDiffStockData(all.get("childBomIdSet"), all.get("ecoBillIdSet"),
            all.get("allEcoBomEntryIdSet"), null);
        // 8012 is closed; 8021's component list already has the new wheel quantity
        assertEquals(List.of("8011 WHEEL", "8011 BELL", "8011 FRAME", "8021 BELL", "8021 FRAME"), keys(rows, "materialnumber"));
        // The same call for id 7012 must give sets for which no order row differs, so the list is
        // empty.
        Map<String, Set<Long>> none = b.getEffectAllData(Set.of(7012L), false, true);
        assertTrue(b.genDiffStockData(none.get("childBomIdSet"), none.get("ecoBillIdSet"), none.get("allEcoBomEntryIdSet"), null).isEmpty());
    }

    @Test
    void routeDifferencesCompareWithThePlanOrElseTheRoute() {
        GetEcoEffectManuftechBusiness b = GetEcoEffectManuftechBusiness.getInstance();
        Map<String, Set<Long>> all = b.getEffectAllData(Set.of(7021L), false, true);
        // While the sfc_manftech record exists, order entry 8011 differs only at operation 0030.
        assertEquals(List.of("8011 0030"), keys(b.genDiffManuftechData(all.get("routeIdSet"), all.get("ecoBillIdSet"),
            all.get("allEcoRouteEntryIdSet"), null), "oprno"));
        // With record 951 gone, the same sets must also report 0020; the test name calls this
        // comparing with the route instead of the plan.
        Store.delete("sfc_manftech", 951L);
        assertEquals(List.of("8011 0020", "8011 0030"), keys(b.genDiffManuftechData(all.get("routeIdSet"), all.get("ecoBillIdSet"),
            all.get("allEcoRouteEntryIdSet"), null), "oprno"));
    }
}
