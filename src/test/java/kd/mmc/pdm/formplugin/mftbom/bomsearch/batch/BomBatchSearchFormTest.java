/*
 * Drives the forward and backward batch search forms through the Runner stub to check how the
 * query grid behaves. It covers the fields filled when a material is entered, lookup filters and
 * the org precondition, the replacement-number picker and how it is cleared, report hyperlinks,
 * export naming and locked cells on new rows. Each test opens a form with the open helper from
 * BomBatchSearchTest and plays string actions. It then compares the lines Screen collected or
 * values read back from the model. Store is cleared and the same JSON fixture reloaded before
 * every test, so no test sees records written by another.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import static kd.mmc.pdm.formplugin.mftbom.bomsearch.batch.BomBatchSearchTest.BACK;
import static kd.mmc.pdm.formplugin.mftbom.bomsearch.batch.BomBatchSearchTest.FORWARD;
import static kd.mmc.pdm.formplugin.mftbom.bomsearch.batch.BomBatchSearchTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

/** The batch search forms' grid: editing, lookups, replacement numbers, BOM links, export, new rows. */
class BomBatchSearchFormTest {

    @BeforeEach
    void load() throws IOException {
        // Clearing first keeps records written by an earlier test, such as a picked replacement
        // number, out of the next one.
        Store.clear();
        Runner.loadData(new File("src/test/resources/mftbom/batchsearch.json"));
    }

    /**
     * Plays the actions in order on the same view, then drains Screen, so the list holds only what
     * these actions printed; open has already drained the messages from opening.
     */
    private static List<String> act(FormView v, String... actions) {
        for (String a : actions) {
            Runner.act(v, a);
        }
        return Screen.take();
    }

    /**
     * Reads a reference field of one grid row and returns its primary key, or null when the field
     * is empty, so asserts compare plain ids rather than objects.
     */
    private static Object pk(FormView v, String field, int row) {
        DynamicObject o = (DynamicObject) v.getModel().getValue(field, row);
        return o == null ? null : o.getPkValue();
    }

    @Test
    void materialFillsUnitAndDefaultConfiguredCodeAndExcludesFeatureType() {
        FormView v = open(FORWARD, "queryentry[0].querymaterial=1001");
        assertEquals(10L, pk(v, "queryunit", 0));
        assertNull(pk(v, "queryconfigurecode", 0));
        // The configured code is filled only once the defaultconfigcode switch is on; before that
        // it stays empty even though the row has a material.
        act(v, "defaultconfigcode=true");
        assertEquals(901L, pk(v, "queryconfigurecode", 0));
        // On the back form a row that already holds feature type 801 refuses a material: the tip
        // names row 1 (one-based), the material stays empty and the feature type is kept.
        FormView back = open(BACK, "queryentry[0].queryfeaturetype=801");
        assertEquals(List.of("[" + BACK + "] tip: 当前第“1”行数据已存在特征类，不允许同时输入物料编码数据。"),
            act(back, "queryentry[0].querymaterial=1001"));
        assertNull(pk(back, "querymaterial", 0));
        assertEquals(801L, pk(back, "queryfeaturetype", 0));
    }

    @Test
    void lookupsNarrowToTheRowMaterialAndNeedTheOrg() {
        FormView v = open(FORWARD, "queryentry[0].querymaterial=1001", "queryentry[1].querymaterial=1002");
        // Focus moves to grid row 1 first, so the BOM version lookup is filtered by that row's
        // material 1002 and not by row 0's 1001.
        assertEquals(List.of("[" + FORWARD + "] lookup querybomversion of bd_bomversion_new filters [material = 1002]"),
            act(v, "row:queryentry:1", "f7:querybomversion"));
        // Blanking the org makes the material lookup show the tip asking for the using
        // organization and then cancel.
        assertEquals(List.of("[" + FORWARD + "] tip: 请填写使用组织。", "[" + FORWARD + "] lookup querymaterial cancelled"),
            act(v, "org=", "f7:querymaterial"));
    }

    @Test
    void replacementNumberPickerFillsTheFocusedRowAndBlankClearsIt() {
        FormView v = open(BACK, "queryentry[0].querymaterial=1001", "queryentry[1].querymaterial=1002");
        // The picker opens modally and receives the org 100 set by open as createorgid.
        assertEquals(List.of("[" + BACK + "] shows form mpdm_bomreplaceno_f7 (Modal) params {createorgid=100, "
            + "entity=[mpdm_bomreplaceno]}"), act(v, "row:queryentry:1", "click:queryreplacenonum"));
        // The picker result lands in the focused row 1 and fills number, name and id together.
        act(v, "return:queryreplacenonum:[{\"entitytypenum\":\"mpdm_bomreplaceno\",\"datanumber\":\"R1\","
            + "\"dataname\":\"Replace 1\",\"dataid\":777}]");
        assertEquals("R1/Replace 1/777", v.getModel().getValue("queryreplacenonum", 1) + "/"
            + v.getModel().getValue("queryreplacenoname", 1) + "/" + v.getModel().getValue("queryreplacenoid", 1));
        // Clearing the number resets the id to 0 rather than to null.
        act(v, "queryentry[1].queryreplacenonum=");
        assertEquals(0L, v.getModel().getValue("queryreplacenoid", 1));
    }

    @Test
    void aMaterialChangeClearsTheRowsReplacementNumber() {
        // Both forms must clear the replacement fields when a row's material changes, so the same
        // steps run on each.
        for (String form : List.of(FORWARD, BACK)) {
            FormView v = open(form, "queryentry[0].querymaterial=1002", "row:queryentry:0", "click:queryreplacenonum");
            act(v, "return:queryreplacenonum:[{\"datanumber\":\"R1\",\"dataname\":\"Replace 1\",\"dataid\":777}]",
                "queryentry[0].querymaterial=1005");
            // Number and name become empty and the id 0, so the joined string is //0.
            assertEquals("//0", v.getModel().getValue("queryreplacenonum", 0) + "/"
                + v.getModel().getValue("queryreplacenoname", 0) + "/" + v.getModel().getValue("queryreplacenoid", 0));
        }
    }

    @Test
    void thePickedReplacementNumbersEntityIsKeptAsTheEntityObject() {
        FormView v = open(FORWARD, "queryentry[0].querymaterial=1002", "row:queryentry:0", "click:queryreplacenonum");
        act(v, "return:queryreplacenonum:[{\"entitytypenum\":\"mpdm_bomreplaceno\",\"datanumber\":\"R1\",\"dataid\":777}]");
        // The entity field holds a reference whose key is the entity type number string from the
        // picker payload.
        assertEquals("mpdm_bomreplaceno", pk(v, "queryreplaceentity", 0));
    }

    @Test
    void reportRowOpensItsBomAndExportIsNamedAfterDateAndOrg() {
        // The search fills the report so that a report row exists to link from.
        FormView v = open(FORWARD, "queryentry[0].querymaterial=1002", "queryentry[0].queryqty=1", "search");
        // The link on report row 1 opens its BOM, pk 2004, in a new main tab with no extra params.
        assertEquals(List.of("[" + FORWARD + "] shows form pdm_mftbom (MainNewTabPage, pk 2004) params {}"),
            act(v, "link:number:1"));
        // The export name joins the form caption, the search date set by open and the org name; no
        // merge rules are passed.
        assertEquals(List.of("[" + FORWARD + "] exported 4 rows as BOM批量正查_2024-06-01 00:00:00_Factory 1, merge rules []"),
            act(v, "export:reportlistap"));
    }

    @Test
    void newRowsLockTheReplacementEntityNameAndId() {
        FormView v = open(BACK, "queryentry[0].querymaterial=1001");
        // Adding a row locks the replacement entity, name and id on both the existing row 0 and
        // the new row 1.
        assertEquals(List.of("[" + BACK + "] disabled row 0: queryreplaceentity,queryreplacenoname,queryreplacenoid",
            "[" + BACK + "] disabled row 1: queryreplaceentity,queryreplacenoname,queryreplacenoid"), act(v, "op:newentry"));
        assertEquals(2, v.getModel().getEntryRowCount("queryentry"));
    }
}
