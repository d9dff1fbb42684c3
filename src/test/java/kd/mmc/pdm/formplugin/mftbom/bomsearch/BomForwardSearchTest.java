package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

/** BOM forward search (pdm_bomforwardsearch): A → B (→ D → G, E), C (its BOM out of date), E. */
class BomForwardSearchTest {

    private FormView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Runner.loadData(new File("src/test/resources/mftbom/bomsearch.json"));
        view = Runner.open("pdm_bomforwardsearch", List.of("org:100"));
        for (String a : new String[] {"searchdate=2024-06-01", "materialno=1001", "demandcount=2", "levelcount=30"}) {
            Runner.act(view, a);
        }
        Screen.take();
    }

    /** material:commonused:level of each report row. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : view.getReport().getRows()) {
            String level = r.getDynamicObjectType().getProperty("level") == null ? "" : ":" + r.get("level");
            out.add(r.get("entrymaterialId") + ":" + r.getBigDecimal("commonused").stripTrailingZeros().toPlainString()
                + level);
        }
        return out;
    }

    private List<String> search(String... actions) {
        for (String a : actions) {
            Runner.act(view, a);
        }
        Runner.act(view, "search");
        return rows();
    }

    @Test
    void explodesLevelByLevelWithQuantities() {
        // demand 2: B 2×2, D 4×3, G fixed 4/1, E under B 4×1/4; C's BOM is out of its dates, so no F
        assertEquals(List.of("1002:4:1", "1004:12:--2", "1007:4:----3", "1005:1:--2", "1003:2:1", "1005:2:1"),
            search("showtype=A"));
        assertEquals(List.of(), search("searchdate=2023-06-01"));
    }

    @Test
    void treeNodesLinkToTheirParentsAndANodeListsItsComponents() {
        Runner.act(view, "showtype=A");
        Runner.act(view, "showtree=true");
        List<String> tree = new ArrayList<>();
        List<TreeNode> nodes = view.getReport().getTreeNodes();
        for (TreeNode n : nodes) {
            int parent = nodes.stream().map(TreeNode::getId).toList().indexOf(n.getParentid());
            tree.add(n.getText() + "<" + parent);
        }
        assertEquals(List.of("A[Bike]<-1", "B[Frame]<0", "D[Tube]<1", "G[Steel]<2", "E[Bolt]<1", "C[Wheel]<0",
            "E[Bolt]<0"), tree);
        Runner.act(view, "node:1");
        assertEquals(List.of("1004:12:1", "1007:4:--2", "1005:1:1"), rows());
        Runner.act(view, "showtree=false");
        assertTrue(Screen.take().contains("[splitcontainerap] left panel hidden"));
    }

    @Test
    void showTypeBSumsPerComponentWithinTheLevelCount() {
        assertEquals(List.of("1002:4", "1003:2", "1004:12", "1005:3", "1007:4"), search("showtype=B"));
        assertEquals(List.of("1002:4", "1003:2", "1004:12", "1005:3"), search("levelcount=2"));
        assertEquals(List.of("1003:2", "1004:12", "1005:3"), search("isshowlast=true"));
    }

    @Test
    void aReplacementNumberExpandsByItsBomAndFallsBackToTheOrdinaryOne() {
        // B has an alternative BOM for number 77 (D 5 per B); A and C have none
        assertEquals(List.of("1002:4:1", "1004:20:--2", "1003:2:1", "1005:2:1"),
            search("showtype=A", "levelcount=2", "replacenoid=77"));
    }

    @Test
    void aFeatureTypeEntryStandsForTheUsableMaterialsOfItsSchemes() {
        // BOM-W: 2 of feature type FT-SADDLE (schemes SL, SS and the disabled SX)
        assertEquals(List.of("1201:6:1", "1202:6:1"), search("showtype=A", "materialno=1301", "demandcount=3"));
    }

    @Test
    void aVariantSearchesItsConfiguredMaterialsBomOrSavedConfiguration() {
        // V is S with CC-S, which has no BOM: its configuration chooses O1 1, O3 2 and O4 1 below O3
        assertEquals(List.of("1102:2:1", "1104:4:1", "1105:4:--2"), search("materialno=1106", "showtype=A"));
        // V2 is S with CC-S2, whose BOM (of a type for purpose C only) holds D 1
        Runner.act(view, "materialno=1107");
        Runner.act(view, "showtree=true");
        List<TreeNode> nodes = view.getReport().getTreeNodes();
        assertEquals(List.of("V2[Bike variant 2]<-1", "D[Tube]<0", "G[Steel]<1"),
            nodes.stream().map(n -> n.getText() + "<" + nodes.stream().map(TreeNode::getId).toList()
                .indexOf(n.getParentid())).toList());
    }

    @Test
    void aHeaderFilterOfTwoNumbersJoinedWithOrFindsBoth() {
        QFilter aOrB = new QFilter("materialid", "=", "A").or(new QFilter("materialid", "=", "B"));
        assertEquals("materialid in (1001,1002)",
            new BOMForwardSearchReportPlugin().getMaterialSql(aOrB, "bd_material", "materialid", "number"));
    }

    @Test
    void missingMaterialStopsTheSearch() {
        Runner.act(view, "showtype=A");
        Runner.act(view, "materialno=");
        Screen.take();
        Runner.act(view, "search");
        assertEquals(List.of("[pdm_bomforwardsearch] tip: 请填写物料编码。"), Screen.take());
    }
}
