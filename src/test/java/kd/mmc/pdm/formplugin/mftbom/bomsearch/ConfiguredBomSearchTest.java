/*
 * Runs the forward search for material 1101 with saved configuration 802, demand 3, 30 levels and
 * show type A. It compares each report row as "material:quantity:level". The tests check that only
 * the configured components appear in the list and the tree, that the level count and show type B
 * cut or sum them, that configuration 803 yields nothing, and that the variant material 1106 gives
 * the same tree as its configuration.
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
import kd.bos.entity.tree.TreeNode;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

/**
 * Forward search by configuration code (issue 8): S has only a super BOM (O1, O2, O3); its saved
 * configuration CC-S chooses O1 and O3 (2 per S) and below O3 the battery O4; CC-NONE chooses none.
 * The variant V of S stands for S with CC-S.
 */
class ConfiguredBomSearchTest {

    private FormView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Runner.loadData(new File("src/test/resources/mftbom/bomsearch.json"));
        // Unlike the other search tests, setup does not empty the screen, since no test here reads
        // messages.
        view = Runner.open("pdm_bomforwardsearch", List.of("org:100"));
        for (String a : new String[] {"searchdate=2024-06-01", "materialno=1101", "configcode=802", "demandcount=3",
            "levelcount=30", "showtype=A"}) {
            Runner.act(view, a);
        }
    }

    /**
     * Callers include "search" among the actions themselves; with no actions, the current report
     * is read without searching again.
     */
    private List<String> rows(String... actions) {
        for (String a : actions) {
            Runner.act(view, a);
        }
        List<String> out = new ArrayList<>();
        for (DynamicObject r : view.getReport().getRows()) {
            String level = r.getDynamicObjectType().getProperty("level") == null ? "" : ":" + r.get("level");
            out.add(r.get("entrymaterialId") + ":" + r.getBigDecimal("commonused").stripTrailingZeros().toPlainString()
                + level);
        }
        return out;
    }

    @Test
    void listShowsTheChosenComponentsOnly() {
        // With demand 3, 1102 and 1104 come at level 1 and 1105 at level 2, marked "--2".
        assertEquals(List.of("1102:3:1", "1104:6:1", "1105:6:--2"), rows("search"));
        assertEquals(List.of("1102:3:1", "1104:6:1"), rows("levelcount=1", "search"));
        // Settings accumulate, so this search runs with show type B and a level count still at 1,
        // and the rows carry no level column.
        assertEquals(List.of("1102:3", "1104:6"), rows("showtype=B", "search"));
        // Configuration 803 yields an empty list under the same settings.
        assertEquals(List.of(), rows("configcode=803", "search"));
    }

    @Test
    void treeShowsTheConfiguredNodesAndANodeListsItsComponents() {
        Runner.act(view, "showtree=true");
        List<String> tree = new ArrayList<>();
        List<TreeNode> nodes = view.getReport().getTreeNodes();
        for (TreeNode n : nodes) {
            // Each node is written with the index of its parent in the node list, where -1 marks
            // the root.
            tree.add(n.getText() + "<" + nodes.stream().map(TreeNode::getId).toList().indexOf(n.getParentid()));
        }
        assertEquals(List.of("S[Custom bike]<-1", "O1[Bell]<0", "O3[Light]<0", "O4[Battery]<2"), tree);
        // Selecting node index 2, O3, lists only its component 1105 with quantity 6, at level 1
        // relative to that node.
        assertEquals(List.of("1105:6:1"), rows("node:2"));
        Runner.act(view, "configcode=803");
        Runner.act(view, "search");
        // After configuration 803 the tree holds only the root node S.
        assertEquals(List.of("S[Custom bike]"), view.getReport().getTreeNodes().stream().map(TreeNode::getText).toList());
        // the variant V of S with CC-S: its tree is the configuration's
        Runner.act(view, "materialno=1106");
        Runner.act(view, "search");
        assertEquals(List.of("V[Bike variant]", "O1[Bell]", "O3[Light]", "O4[Battery]"),
            view.getReport().getTreeNodes().stream().map(TreeNode::getText).toList());
    }
}
