/*
 * Runs the BOM backward (where-used) search report on a fixed fixture. Before each test it sets
 * org 100, a search date, material 1005, demand 2 and 30 levels. Every report row is turned into a
 * "level:parent:quantity" string for comparison. Tests vary the show type, level count and
 * material to check quantities per level, sums per parent, use through a feature type and the
 * required-field tip; one test calls the report plugin's SQL helper directly.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

/** BOM backward search (pdm_bombacksearch): E is used by BOM-B (B is used by BOM-A) and by BOM-A. */
class BomBackwardSearchTest {

    private FormView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Runner.loadData(new File("src/test/resources/mftbom/bomsearch.json"));
        // A fresh view is opened for each test, so settings changed by one test never carry into
        // another.
        view = Runner.open("pdm_bombacksearch", List.of("org:100"));
        for (String a : new String[] {"searchdate=2024-06-01", "materialno=1005", "demandcount=2", "levelcount=30"}) {
            Runner.act(view, a);
        }
        // Empties the screen, so tests that compare messages see only what they cause.
        Screen.take();
    }

    /** level:parent material:commonused of each report row. */
    private List<String> search(String... actions) {
        // Actions apply in order before the search and stay set on the view, so a later action
        // overrides an earlier one and later calls inherit earlier settings.
        for (String a : actions) {
            Runner.act(view, a);
        }
        Runner.act(view, "search");
        List<String> out = new ArrayList<>();
        for (DynamicObject r : view.getReport().getRows()) {
            // Show types without a level column give rows with no level prefix, as in "1001:3" for
            // show type C.
            String level = r.getDynamicObjectType().getProperty("level") == null ? "" : r.get("level") + ":";
            out.add(level + r.get("materialid") + ":"
                + r.getBigDecimal("commonused").stripTrailingZeros().toPlainString());
        }
        return out;
    }

    @Test
    void whereUsedLevelByLevelWithQuantities() {
        // 2 B take 2×1/4 E; 2 A take 4 B, so 1 E through B, and 2×1 E directly
        assertEquals(List.of("1:1002:0.5", "--2:1001:1", "1:1001:2"), search("showtype=A"));
        // A level count of 1 drops the level-2 row "--2:1001:1", whose leading dashes mark its
        // depth.
        assertEquals(List.of("1:1002:0.5", "1:1001:2"), search("levelcount=1"));
    }

    @Test
    void showTypesSumPerParent() {
        assertEquals(List.of("--2:1001:1", "1:1001:2", "1:1002:0.5"), search("showtype=B"));
        // Show type C sums per top parent: 1 through B plus 2 directly gives 1001:3.
        assertEquals(List.of("1001:3"), search("showtype=C"));
        // isshowlast removes the row for 1002, which is itself used by 1001, and keeps only the
        // rows of 1001.
        assertEquals(List.of("--2:1001:1", "1:1001:2"), search("showtype=B", "isshowlast=true"));
    }

    @Test
    void aBomUsingTheMaterialsFeatureTypeUsesTheMaterial() {
        assertEquals(List.of("1:1301:4"), search("showtype=A", "materialno=1201"));
    }

    @Test
    void aHeaderFilterOfTwoNumbersJoinedWithOrFindsBoth() {
        // Two equality filters joined with or are expected to become one in-list of the material
        // ids whose numbers are A and B.
        QFilter aOrB = new QFilter("materialid", "=", "A").or(new QFilter("materialid", "=", "B"));
        assertEquals("materialid in (1001,1002)",
            new BOMBackForwardSearchReportPlugin().getMaterialSql(aOrB, "bd_material", "materialid", "number"));
    }

    @Test
    void materialOrFeatureTypeIsRequired() {
        Runner.act(view, "showtype=A");
        // With the material cleared and no feature type, the search only shows the tip.
        Runner.act(view, "materialno=");
        Screen.take();
        Runner.act(view, "search");
        assertEquals(List.of("[pdm_bombacksearch] tip: 请填写物料编码或特征类。"), Screen.take());
    }
}
