/*
 * Checks the filter panel shared by the BOM forward and backward search forms. It covers the
 * defaults for org and expansion settings, the fields that clear or fill when the material
 * changes, lookups filtered by material and guarded by the org, and the replacement-number picker.
 * It also covers BOM links, export names and the tip for each missing or out-of-range field. Each
 * test opens a form with org 100, applies its actions, empties the screen and then inspects the
 * model, view states, shown forms or screen messages.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

/** The filter panel of the BOM forward and backward searches (BOMBackSearchPlugin). */
class BomSearchFilterFormTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Runner.loadData(new File("src/test/resources/mftbom/bomsearch.json"));
        Screen.take();
    }

    /**
     * Actions can include search, link and export as well as field values. The final Screen.take
     * drops the messages they produce, so assertions see only what happens afterwards.
     */
    private static FormView open(String formId, String... actions) {
        FormView v = Runner.open(formId, List.of("org:100"));
        for (String a : actions) {
            Runner.act(v, a);
        }
        Screen.take();
        return v;
    }

    /**
     * An empty field gives 0, so an unset field can be compared as a long without a null check.
     */
    private static long id(FormView v, String field) {
        DynamicObject o = (DynamicObject) v.getModel().getValue(field);
        return o == null ? 0L : o.getLong("id");
    }

    @Test
    void defaultsAndFieldsThatFollowTheMaterial() {
        // bomversion 501 is set for material 1002 and cleared when the material changes to 1001,
        // while matunit is filled with unit 10.
        FormView v = open("pdm_bomforwardsearch", "materialno=1002", "bomversion=501");
        assertEquals(100L, id(v, "org"));
        assertEquals(1637711947497568256L, id(v, "bomexpandconfig"));
        // isshowlast stays hidden until showtype is switched to B.
        assertEquals(Boolean.FALSE, v.getVisibleStates().get("isshowlast"));
        Runner.act(v, "materialno=1001");
        assertNull(v.getModel().getValue("bomversion"));
        assertEquals(10L, id(v, "matunit"));
        // Turning on defaultconfigcode fills configcode with 801 for material 1001.
        Runner.act(v, "defaultconfigcode=true");
        assertEquals(801L, id(v, "configcode"));
        Runner.act(v, "showtype=B");
        assertEquals(Boolean.TRUE, v.getVisibleStates().get("isshowlast"));
        // Material 1009 has no base unit, so setting it throws a KDBizException with that message
        // instead of showing a tip.
        KDBizException e = assertThrows(KDBizException.class, () -> Runner.act(v, "materialno=1009"));
        assertEquals("物料对应的基本单位为空。", e.getMessage());
    }

    @Test
    void lookupsFollowTheMaterialAndNeedTheOrg() {
        FormView v = open("pdm_bomforwardsearch", "materialno=1002");
        // The bomversion lookup is filtered to the current material, 1002.
        Runner.act(v, "f7:bomversion");
        assertEquals(List.of("[pdm_bomforwardsearch] lookup bomversion of bd_bomversion_new filters [material = 1002]"),
            Screen.take());
        // Once the org is cleared, opening the material lookup throws instead of listing anything.
        Runner.act(v, "org=");
        KDBizException e = assertThrows(KDBizException.class, () -> Runner.act(v, "f7:materialno"));
        assertEquals("请填写使用组织。", e.getMessage());
    }

    @Test
    void replacementNumberPickerFillsAndBlankClearsTheFourFields() {
        FormView v = open("pdm_bomforwardsearch");
        // The click opens the replacement-number picker as a modal form, passing the current org
        // 100 as createorgid.
        Runner.act(v, "click:replacenonum");
        assertEquals(List.of("[pdm_bomforwardsearch] shows form mpdm_bomreplaceno_f7 (Modal) params "
            + "{createorgid=100, entity=[mpdm_bomreplaceno]}"), Screen.take());
        // The returned row puts number R1 into replacenonum and dataid 77 into replacenoid.
        Runner.act(v, "return:mpdmbomreplacenof7:[{\"entitytypenum\":\"mpdm_bomreplaceno\",\"datanumber\":\"R1\","
            + "\"dataname\":\"Alt\",\"dataid\":77}]");
        assertEquals("R1", v.getModel().getValue("replacenonum"));
        assertEquals(77L, v.getModel().getValue("replacenoid"));
        // Clearing the number resets replaceentity to an empty string and replacenoid to 0, not to
        // null.
        Runner.act(v, "replacenonum=");
        assertEquals("", v.getModel().getValue("replaceentity"));
        assertEquals(0L, v.getModel().getValue("replacenoid"));
    }

    @Test
    void bomNumberOpensTheBomAndExportIsNamedAfterTheMaterial() {
        // link:number:0 on the first report row opens the BOM form pdm_mftbom.
        FormView v = open("pdm_bomforwardsearch", "searchdate=2024-06-01", "materialno=1001", "showtype=A",
            "demandcount=1", "levelcount=1", "search", "link:number:0", "export:reportlistap");
        assertTrue(v.getShownForms().stream().anyMatch(p -> "pdm_mftbom".equals(p.getFormId())));
        FormView back = open("pdm_bombacksearch", "searchdate=2024-06-01", "materialno=1005", "showtype=A",
            "demandcount=1", "levelcount=1", "search");
        Runner.act(back, "export:reportlistap");
        // Export names end with the searched material's code: E for the backward search with 2
        // rows, and A for the forward search with 3 rows at level 1.
        assertEquals(List.of("[pdm_bombacksearch] exported 2 rows as BOM反查_E, merge rules []"), Screen.take());
        Runner.act(v, "export:reportlistap");
        assertEquals(List.of("[pdm_bomforwardsearch] exported 3 rows as BOM正查_A, merge rules []"), Screen.take());
    }

    @Test
    void eachMissingRequiredFieldHasItsMessage() {
        // Each case overrides one field of an otherwise valid filter. A demand count of 0 and one
        // of -1 give different tips, and a level count of 31 is one above the allowed 30.
        String[][] cases = {{"showtype=", "请选择展开方式。"}, {"searchdate=", "请填写查询时间。"},
            {"materialno=", "请填写物料编码。"}, {"bomexpandconfig=", "请填写BOM展开设置。"}, {"org=", "请填写使用组织。"},
            {"demandcount=0", "请填写需求数量。"}, {"demandcount=-1", "需求数量必须大于0。"},
            {"levelcount=31", "显示层数必须在[1，30]范围内。"}};
        for (String[] c : cases) {
            FormView v = open("pdm_bomforwardsearch", "searchdate=2024-06-01", "materialno=1001", "showtype=A",
                "demandcount=1", "levelcount=1", c[0]);
            Runner.act(v, "search");
            // The action string is passed as the assertion message, so a failure names its case.
            assertEquals(List.of("[pdm_bomforwardsearch] tip: " + c[1]), Screen.take(), c[0]);
        }
    }
}
