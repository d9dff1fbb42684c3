/*
 * Tests the batch forward and backward BOM searches end to end and provides the form ids and open
 * helper shared with the other batch search tests. open starts a form for org 100, applies a fixed
 * search date, show type and level count and then the given actions, and drains the screen. rows
 * flattens the report to root:org:component:commonused strings, so a whole explosion is checked in
 * one assert. The tests cover a multi-row forward explosion, the batch computation path of the
 * back search, and the row checks that block a search.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

/** Batch BOM search: A → B (→ D → G, E, feature type FT1), C, E; F has no BOM. */
class BomBatchSearchTest {

    /**
     * Shared with the form and import tests through static imports.
     */
    static final String FORWARD = "pdm_batchbomforwardsearch";
    static final String BACK = "pdm_batchbombacksearch";

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Runner.loadData(new File("src/test/resources/mftbom/batchsearch.json"));
    }

    static FormView open(String formId, String... actions) {
        FormView v = Runner.open(formId, List.of("org:100"));
        // All actions become one space-separated string split on spaces, so no action may contain
        // a space; the defaults come first so that later actions can override them.
        for (String a : ("searchdate=2024-06-01 showtype=A levelcount=5 " + String.join(" ", actions)).split(" ")) {
            Runner.act(v, a);
        }
        // Discards the opening messages so callers see only what their own later actions print.
        Screen.take();
        return v;
    }

    /** root:org:component:commonused of each report row. */
    private static String rows(FormView v, String root, String component) {
        // stripTrailingZeros with toPlainString prints 0.2500 as 0.25 and 4.00 as 4, whatever the
        // scale of the stored value.
        return v.getReport().getRows().stream().map(r -> r.get(root) + ":" + r.get("org") + ":" + r.get(component) + ":"
            + r.getBigDecimal("commonused").stripTrailingZeros().toPlainString()).collect(Collectors.joining(" "));
    }

    private static List<String> search(FormView v) {
        Runner.act(v, "search");
        return Screen.take();
    }

    @Test
    void forwardSearchExplodesEveryRowAndNamesTheRowsWithoutBom() {
        FormView v = open(FORWARD, "queryentry[0].querymaterial=1001", "queryentry[0].queryqty=2",
            "queryentry[1].querymaterial=1006", "queryentry[1].queryqty=1", "queryentry[2].querymaterial=1002",
            "queryentry[2].queryqty=1");
        List<String> screen = search(v);
        // Row 2, material 1006, has no BOM: it adds no report rows and only produces the report
        // message naming that row.
        assertEquals("1001:100:1002:4 1001:100:1004:12 1001:100:1007:4 1001:100:1005:1 1001:100:0:8 1001:100:1003:2 "
            + "1001:100:1005:2 1002:100:1004:3 1002:100:1007:4 1002:100:1005:0.25 1002:100:0:2",
            rows(v, "rootmaterialid", "entrymaterialId"));
        // Index 7 is the first row rooted at 1002 and points to BOM 2002.
        assertEquals(2002L, v.getReport().getRows().get(7).get("bomid"));
        assertTrue(screen.contains("[" + FORWARD + "] report message: 第“2”行分录物料“F”。未查询到BOM数据。"), screen.toString());
    }

    @Test
    void batchComputationGivesTheSameRowsThroughTheTask() {
        // Setting this parameter to true sends the back search through the batch computation task,
        // which must yield the same rows.
        Store.load(Map.of("pdm_paramset", List.of(Map.of("id", 9, "number", "BomBatchBackSearch_IsBatchCompute",
            "value", "true"))));
        FormView v = open(BACK, "queryentry[0].querymaterial=1005", "queryentry[0].queryqty=1",
            "queryentry[1].queryfeaturetype=801", "queryentry[1].queryqty=1", "queryentry[2].querymaterial=1006",
            "queryentry[2].queryqty=1");
        List<String> screen = search(v);
        // Rows with root 0 come from the feature type row; the next assert shows they carry
        // rootfeaturetype 801.
        assertEquals("1005:100:1002:0.25 1005:100:1001:0.5 1005:100:1001:1 0:100:1002:2 0:100:1001:4",
            rows(v, "rootmaterialid", "materialid"));
        assertEquals("0,0,0,801,801", v.getReport().getRows().stream().map(r -> String.valueOf(r.get("rootfeaturetype")))
            .collect(Collectors.joining(",")));
        assertTrue(screen.contains("[" + BACK + "] report message: 第“3”行分录物料“F”。未查询到BOM数据。"), screen.toString());
    }

    @Test
    void backSearchRowChecks() {
        // Only a quantity is set, so the row has neither a material nor a feature type.
        FormView v = open(BACK, "queryentry[0].queryqty=1");
        assertEquals(List.of("[" + BACK + "] tip: 请注意：第“1”行必须填写“物料编码”与“特征类查询”其中一项。"), search(v));
        Runner.act(v, "queryentry[0].querymaterial=1005");
        Runner.act(v, "queryentry[0].queryqty=-1");
        Screen.take();
        assertEquals(List.of("[" + BACK + "] tip: 第“1”行分录需求数量必须大于0。"), search(v));
        // Four filled rows exceed the limit of 3 named in the tip, and the refused search leaves
        // the report empty.
        for (int r = 0; r < 4; r++) {
            Runner.act(v, "queryentry[" + r + "].querymaterial=1005");
            Runner.act(v, "queryentry[" + r + "].queryqty=1");
        }
        Screen.take();
        assertEquals(List.of("[" + BACK + "] tip: 物料数据量“4”超过最大限制数“3”，请重新查询。"), search(v));
        assertEquals(0, v.getReport().getRows().size());
    }
}
