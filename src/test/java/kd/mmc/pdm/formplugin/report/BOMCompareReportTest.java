/*
 * Tests the BOM compare report pdm_bomcompare. Before each test the Store is reloaded from the
 * fixture, the form is opened in org 100 and the Screen is drained. act feeds Runner action
 * strings in order: "key=value" sets a field, and "f7:", "click:", "link:" and "search" trigger
 * events. search fills both sides with material 1001, versions 601 and 602, date 2024-06-01 and
 * five levels, applies the caller's actions, runs the query and flattens each row.
 */
package kd.mmc.pdm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.KDBizException;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

/**
 * BOM compare (pdm_bomcompare): BOM A-V1 has B 2, C 1 (valid from 2024-01-01), E 4; A-V2 has
 * B 3, C 1 (valid from 2024-02-01); B's own BOM holds D 3 and E 1. Configuration code CC-A of A
 * chooses B 2 and C 1 from A-V1.
 */
class BOMCompareReportTest {

    /**
     * Replaced when a test reopens the form in another org.
     */
    private FormView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Runner.loadData(new File("src/test/resources/report/bomcompare.json"));
        view = Runner.open("pdm_bomcompare", List.of("org:100"));
        Screen.take();
    }

    private void act(String... actions) {
        for (String a : actions) {
            // Each action runs before the next, so a later action sees the field changes of the
            // earlier ones.
            Runner.act(view, a);
        }
    }

    /** material:left:right:qtydiffer:isexistdiff of each row, after a search with both versions. */
    private List<String> search(String... actions) {
        // Defaults come first so the caller's actions can override them. Values set by an earlier
        // search in the same test also stay, as the second search in onlyDifferences relies on.
        act("material=1001", "material1=1001", "bomversion=601", "bomversion1=602", "searchdate=2024-06-01",
            "searchdate1=2024-06-01", "levelcount=5");
        act(actions);
        act("search");
        List<String> out = new ArrayList<>();
        for (DynamicObject r : view.getReport().getRows()) {
            out.add(r.get("entrymaterialid") + ":" + text(r.get("commonusedleft")) + ":"
                + text(r.get("commonusedright")) + ":" + r.get("qtydiffer") + ":" + r.get("isexistdiff"));
        }
        return out;
    }

    private static String text(Object v) {
        // null prints as "-". Other values go through BigDecimal so 2.000 prints as 2, and
        // toPlainString avoids exponent forms such as 1E+1.
        return v == null ? "-" : new java.math.BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
    }

    private Object value(String key) {
        // Base-data fields are reduced to their pk so assertions can compare plain ids.
        Object v = view.getModel().getValue(key);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Test
    void opensWithTheProducingOrgTheDefaultExpansionAndAllCompareFields() {
        // Org 100 is copied into both sides. The field set marks entrymaterialId true and lists
        // eight labels separated by ", ". Opening in org 200 leaves both orgs null.
        assertEquals(100L, value("org"));
        assertEquals(100L, value("org1"));
        assertEquals(1637711947497568256L, value("expandconfig1"));
        assertTrue(value("fieldset").toString().contains("\"entrymaterialId\":true"));
        assertEquals(8, value("fieldsetshow").toString().split(", ").length);
        view = Runner.open("pdm_bomcompare", List.of("org:200"));
        assertNull(value("org"));
        assertNull(value("org1"));
    }

    @Test
    void lookupsNeedTheirSidesOrgAndVersionsTheMaterial() {
        // Lookups are checked in order: version without material (error, cancelled), version after
        // material 1001 (filtered by it), and configcode1 after org1 is cleared (error,
        // cancelled).
        act("f7:bomversion", "material=1001", "f7:bomversion", "org1=", "f7:configcode1");
        assertEquals(List.of("[pdm_bomcompare] error: BOM一: 请先填写产品编码。", "[pdm_bomcompare] lookup bomversion cancelled",
            "[pdm_bomcompare] lookup bomversion of bd_bomversion_new filters [material = 1001]",
            "[pdm_bomcompare] error: BOM二 : 使用组织不能为空。", "[pdm_bomcompare] lookup configcode1 cancelled"),
            Screen.take());
    }

    @Test
    void aMaterialChangeClearsThatSidesReplacementNumberAndSetsItsUnit() {
        act("click:replacenonum1");
        // The pop-up answers with a JSON array of one picked record; its dataid and datanumber
        // fill the side's id and number.
        view.returnData("replacenonum1", com.alibaba.fastjson.JSON.parse(
            "[{\"entitytypenum\":\"mpdm_bomreplaceno\",\"datanumber\":\"R2\",\"dataname\":\"Rep 2\",\"dataid\":78}]"));
        assertEquals(78L, value("replacenoid1"));
        assertEquals("R2", value("replacenonum1"));
        // Changing BOM two's material resets that side's replacement id to 0 and number to "", and
        // takes unit 10 from material 1002. Material 1009 throws instead.
        act("material1=1002");
        assertEquals(0L, value("replacenoid1"));
        assertEquals("", value("replacenonum1"));
        assertEquals(10L, value("matunit1"));
        assertThrows(KDBizException.class, () -> act("material=1009"));
    }

    @Test
    void theReplacementPopUpGetsBomOnesOrgAndABlankNumberClearsTheSide() {
        act("click:replacenonum");
        // The replacement pop-up receives createorgid 100 from BOM one's org.
        assertEquals(List.of("[pdm_bomcompare] shows form mpdm_bomreplaceno_f7 (Modal) params "
            + "{createorgid=100, entity=[mpdm_bomreplaceno]}"), Screen.take());
        view.returnData("replacenonum", com.alibaba.fastjson.JSON.parse(
            "[{\"entitytypenum\":\"mpdm_bomreplaceno\",\"datanumber\":\"R1\",\"dataname\":\"Rep 1\",\"dataid\":77}]"));
        assertEquals("Rep 1", value("replacenoname"));
        // A blank number clears the id to 0 and the entity to "".
        act("replacenonum=");
        assertEquals(0L, value("replacenoid"));
        assertEquals("", value("replaceentity"));
    }

    @Test
    void theFieldSetPopUpReturnsTheChosenFieldsWhichHideTheirColumns() {
        // Unticking entryversion in the field-set pop-up and confirming stores false, drops its
        // label (seven remain) and removes its report column.
        act("click:fieldsetshow", "pdm_bomcompare_field>entryversion=false", "pdm_bomcompare_field>op:sure");
        assertTrue(value("fieldset").toString().contains("\"entryversion\":false"));
        assertFalse(value("fieldsetshow").toString().contains("BOM版本"));
        assertEquals(7, value("fieldsetshow").toString().split(", ").length);
        search("showtype=A");
        List<String> keys = new ArrayList<>();
        for (AbstractReportColumn c : view.getReport().getColumns()) {
            // A column is either a leaf or a group, and both types carry a field key.
            keys.add(c instanceof ReportColumn ? ((ReportColumn) c).getFieldKey() : ((ReportColumnGroup) c).getFieldKey());
        }
        assertFalse(keys.contains("entryversion"));
        assertTrue(keys.contains("entryunit"));
    }

    @Test
    void theRunnerPrintsTheColumnsThatAreLeft() {
        act("click:fieldsetshow", "pdm_bomcompare_field>entryunit=false", "pdm_bomcompare_field>op:sure");
        search("showtype=B");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Printing goes to a captured stream, where grouped columns appear with their children in
        // parentheses.
        new Runner(new java.io.PrintStream(out, true)).print(view);
        assertTrue(out.toString().contains("\n    report columns: bomlevel, entrymaterialid, entryversion, entrymaterialattr, "
            + "entryauxproperty, entryqtytype, copentrytype, qtydiffer, entryfieldgroupap(commonusedleft, entryisreplace), "
            + "entryfieldgroupap1(commonusedright, entryisreplace1)\n"));
    }

    @Test
    void verifyQueryGathersEveryMissingOrWrongFilter() {
        // Reopened in org 200, with 31 levels, a negative demand quantity and "only differences"
        // without any compare item. Every error is joined into one message, each line ends in a
        // newline, and no rows are produced.
        view = Runner.open("pdm_bomcompare", List.of("org:200"));
        act("levelcount=31", "isdisplaydiffer=true", "demandcount1=-1", "search");
        assertEquals(List.of("[pdm_bomcompare] message: 请按提示进行操作。 | BOM一 : 使用组织不能为空。\nBOM一 : 产品编码不能为空。\n"
            + "BOM二 : 使用组织不能为空。\nBOM二 : 产品编码不能为空。\nBOM二 : 需求数量必须大于0。\n查询日期不能为空。\n请选择展开方式。\n"
            + "展开层数必须在[1，30]范围内。\n仅显示差异时，请至少选择一项比较内容。\n"), Screen.take());
        assertTrue(view.getReport().getRows().isEmpty());
    }

    @Test
    void showTypeAComparesTheFirstLevelsRowByRow() {
        // First level only: B 2 vs 3 gives difference 1; C 1 vs 1 gives none; E exists only on the
        // left, so right is "-" and the difference is 4. Row 0 is then painted red in the listed
        // columns.
        assertEquals(List.of("1002:2:3:1:true", "1003:1:1:0:false", "1005:4:-:4:true"), search("showtype=A"));
        DynamicObject c = view.getReport().getRows().get(1);
        assertEquals("BOM-A-V1/BOM-A-V2", c.get("number") + "/" + c.get("number1"));
        assertEquals("2024-02-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getDate("entryvaliddate1")));
        List<String> keys = new ArrayList<>();
        // Column 9 is the left-side group, whose children are checked in order.
        for (AbstractReportColumn col : ((ReportColumnGroup) view.getReport().getColumns().get(9)).getChildren()) {
            keys.add(((ReportColumn) col).getFieldKey());
        }
        assertEquals(List.of("number", "id", "commonusedleft", "entryisreplace", "outputratioleft", "varmaterialid"), keys);
        assertEquals(List.of("[pdm_bomcompare] report[0] font #FF0000: [entrymaterialattr, entrymaterialid, "
            + "entrymaterialmodel, entrymaterialname, qtydiffer]"), Screen.take().subList(0, 1));
    }

    @Test
    void smallFractionalQuantitiesKeepTheirDifference() {
        // Sets the first entry's numerator of BOM 2001 to 0.0012 and of BOM 2002 to 0.0011. The
        // difference 0.0001 must survive.
        for (long id : new long[] {2001, 2002}) {
            DynamicObject bom = Store.get("pdm_mftbom", id);
            bom.getDynamicObjectCollection("entry").get(0).set("entryqtynumerator",
                new java.math.BigDecimal(id == 2001 ? "0.0012" : "0.0011"));
            Store.save(bom);
        }
        assertEquals("1002:0.0012:0.0011:0.0001:true", search("showtype=A").get(0));
    }

    @Test
    void showTypeBSumsTheFullExpansionPerComponent() {
        // E: 4 direct + 2×1 below B on the left, 3×1 below B on the right; D: 2×3 and 3×3
        assertEquals(List.of("1002:2:3:1:true", "1003:1:1:0:false", "1004:6:9:3:true", "1005:6:3:3:true"),
            search("showtype=B"));
        // Under show type B the left group has no BOM number column.
        assertTrue(((ReportColumnGroup) view.getReport().getColumns().get(9)).getChildren().stream()
            .noneMatch(c -> "number".equals(((ReportColumn) c).getFieldKey())));
    }

    /**
     * The second search keeps showtype=A and isdisplaydiffer=true from the first, and only swaps
     * valid date for standard quantity.
     */
    @Test
    void onlyDifferencesKeepsTheRowsThatDifferInAChosenItem() {
        // valid dates: C differs (2024-01-01 / 2024-02-01), E has no right side; B's dates are equal
        assertEquals(List.of("1003:1:1:0:false", "1005:4:-:4:true"),
            search("showtype=A", "isvaliddate=true", "isdisplaydiffer=true"));
        // quantities are filtered in the query already
        assertEquals(List.of("1002:2:3:1:true", "1005:4:-:4:true"), search("isvaliddate=false", "isstandardqty=true"));
    }

    @Test
    void aConfigurationCodeOnBomTwoMatchesItsChosenRows() {
        // Code 801 (CC-A) on BOM two makes its side use the chosen rows, so B becomes 2 against 2.
        // Row 0's right side points at BOM-A-V1, id 2001.
        assertEquals(List.of("1002:2:2:0:false", "1003:1:1:0:false", "1005:4:-:4:true"),
            search("showtype=A", "configcode1=801"));
        assertEquals("BOM-A-V1:2001", view.getReport().getRows().get(0).get("number1") + ":"
            + view.getReport().getRows().get(0).get("id1"));
    }

    @Test
    void aBomNumberOnEitherSideOpensThatBom() {
        search("showtype=A");
        Screen.take();
        // Row 0's right BOM is A-V2 (2002) and row 2's left BOM is A-V1 (2001); each link opens
        // that BOM in a new main tab.
        act("link:number1:0", "link:number:2");
        assertEquals(List.of("[pdm_bomcompare] shows form pdm_mftbom (MainNewTabPage, pk 2002) params {}",
            "[pdm_bomcompare] shows form pdm_mftbom (MainNewTabPage, pk 2001) params {}"), Screen.take());
    }
}
