/*
 * Exercises the pdm_bom_eco form, whose product rows each own an ECO BOM or an ECO route shown in
 * an embedded child form, using Runner actions on data from eco.json. Tests read the parent model,
 * the list of shown forms, the child view reached through the mmc_eco_entryinfo page-cache key,
 * and ECO records held either in Store or serialised into the page cache under their id. lastChild
 * gives the latest show parameter, child resolves the embedded view, and cached decodes a
 * page-cache entry back into a record. Actions run in order, and many depend on an earlier row
 * visit that showed that row's child.
 */
package kd.mmc.pdm.formplugin.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

class ECOEditPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Screen.take();
        Runner.loadData(new File("src/main/resources/examples/eco.json"));
    }

    private static FormView open(String... options) {
        return Runner.open("pdm_bom_eco", List.of(options));
    }

    private static void act(FormView v, String... actions) {
        for (String a : actions) {
            Runner.act(v, a);
        }
    }

    /**
     * Expects at least one form to have been shown; an empty list makes get(-1) throw.
     */
    private static FormShowParameter lastChild(FormView v) {
        List<FormShowParameter> shown = v.getShownForms();
        return shown.get(shown.size() - 1);
    }

    /**
     * The page cache stores the child view's id under mmc_eco_entryinfo, and getView turns that id
     * back into the view.
     */
    private static FormView child(FormView v) {
        return (FormView) v.getView(v.getPageCache().get("mmc_eco_entryinfo"));
    }

    /**
     * Page-cache entries keyed by an ECO record id hold the record as Base64 text, decoded here
     * with the pagecache entity; String.valueOf lets callers pass either a primitive id or a boxed
     * key.
     */
    private static DynamicObject cached(FormView v, Object ecoId) {
        return ECNLocalCacheUtils.deSerializeFromBase64(v.getPageCache().get(String.valueOf(ecoId)), "pagecache");
    }

    @Test
    void newBillIsFilledFromTheBom() {
        // param:ids=501 opens a new bill filled from BOM 501. It has one row carrying BOM 501,
        // material 201, old version 401, ECO type 701, exec mode A and a valid date, and the child
        // is opened in ADDNEW.
        FormView v = open("param:ids=501");
        assertEquals("A", v.getModel().getValue("changetype"));
        assertEquals(1L, ((DynamicObject) v.getModel().getValue("org")).getPkValue());
        assertEquals(1, v.getModel().getEntryRowCount("pentry"));
        DynamicObject row = v.getModel().getEntryRowEntity("pentry", 0);
        assertEquals(501L, row.getDynamicObject("pentrybom").getPkValue());
        assertEquals(201L, row.getDynamicObject("proentrymaterial").getPkValue());
        assertEquals(401L, row.getDynamicObject("pentryoldversion").getPkValue());
        assertEquals(701L, row.getDynamicObject("ecotype").getPkValue());
        assertEquals("A", row.getString("pentryexecmode"));
        assertNotNull(row.get("pentryvaliddate"));
        assertEquals(OperationStatus.ADDNEW, lastChild(v).getStatus());
    }

    @Test
    void savedBillShowsTheFirstRowsEcoBom() {
        // Saved bill 901 shows pdm_ecobom 1001 for its first row in the entryinfo target in EDIT,
        // and 1001 is kept under mmc_pdm_selectbomid.
        FormView v = open("pk:901");
        FormShowParameter child = lastChild(v);
        assertEquals("pdm_ecobom", child.getFormId());
        assertEquals("entryinfo", child.getOpenStyle().getTargetKey());
        assertEquals(OperationStatus.EDIT, child.getStatus());
        assertEquals("1001", String.valueOf(((BaseShowParameter) child).getPkId()));
        assertEquals("1001", v.getPageCache().get("mmc_pdm_selectbomid"));
        assertTrue(Screen.take().contains("[pdm_bom_eco] shown: acptbi_pentry_new,acptbi_pentry_delete"));
    }
    @Test
    void rowsAreAddedInsertedAndDeleted() {
        FormView v = open("pk:901");
        // Insert with no row selected only shows a tip.
        Runner.act(v, "item:acptb_pentry:acptbi_pentry_insert");
        assertTrue(Screen.take().contains("[pdm_bom_eco] tip: 请选择一行产品。"));
        // Bill 901 has two rows, so new appends index 2 with exec mode A and ECO type 701, and
        // disables proentrymaterialid for that row, keyed as proentrymaterialid[2].
        Runner.act(v, "item:acptb_pentry:acptbi_pentry_new");
        DynamicObject added = v.getModel().getEntryRowEntity("pentry", 2);
        assertEquals("A", added.getString("pentryexecmode"));
        assertEquals(701L, added.getDynamicObject("ecotype").getPkValue());
        assertEquals(Boolean.FALSE, v.getEnableStates().get("proentrymaterialid[2]"));
        // Deleting selected row 0 leaves two rows with ECO BOM 1002 first, clears the selected-BOM
        // key and shows the child again in ADDNEW.
        Runner.act(v, "select:pentry:0");
        Runner.act(v, "item:acptb_pentry:acptbi_pentry_delete");
        assertEquals(2, v.getModel().getEntryRowCount("pentry"));
        assertEquals(1002L, v.getModel().getEntryRowEntity("pentry", 0).getLong("ecobomid"));
        assertEquals(null, v.getPageCache().get("mmc_pdm_selectbomid"));
        assertEquals(OperationStatus.ADDNEW, lastChild(v).getStatus());
    }

    @Test
    void pickedBomsFillTheRowAndNewRowsAndAreCached() {
        FormView v = open();
        // The picker returns 502 then 501. The selected row 0 takes 502, and a row is appended for
        // 501. Row 0's ECO BOM, copied from BOM-B with material 202, is cached under its id, and
        // that id becomes the selected BOM.
        act(v, "org=1", "item:acptb_pentry:acptbi_pentry_new", "select:pentry:0", "f7:pentrybom",
            "return:pdm_bom:[502,501]");
        assertEquals(2, v.getModel().getEntryRowCount("pentry"));
        DynamicObject first = v.getModel().getEntryRowEntity("pentry", 0);
        assertEquals(502L, first.getDynamicObject("pentrybom").getPkValue());
        assertEquals(501L, v.getModel().getEntryRowEntity("pentry", 1).getDynamicObject("pentrybom").getPkValue());
        DynamicObject ecoBom = cached(v, first.getLong("ecobomid"));
        assertEquals("BOM-B", ecoBom.getString("number"));
        assertEquals(202L, ecoBom.getDynamicObject("material").getPkValue());
        assertEquals(String.valueOf(first.getLong("ecobomid")), v.getPageCache().get("mmc_pdm_selectbomid"));
    }

    @Test
    void bomOnAnotherRowIsRefused() {
        FormView v = open("pk:901");
        // Row 0 already holds 501, so returning 501 for row 1 produces only a tip naming BOM-A,
        // and row 1 keeps 502.
        Runner.act(v, "select:pentry:1");
        Runner.act(v, "f7:pentrybom");
        Screen.take();
        Runner.act(v, "return:pdm_bom:[501]");
        assertEquals(List.of("[pdm_bom_eco] tip: “BOM-A”已在产品分录第1行中，请重新选择。"), Screen.take());
        assertEquals(502L, v.getModel().getEntryRowEntity("pentry", 1).getDynamicObject("pentrybom").getPkValue());
    }

    @Test
    void validDateChangeAsksThenDropsNonAddRowsOfTheChild() {
        FormView v = open("pk:901");
        // A valid date change asks first. After OK, the child's entries drop to the single mode A
        // entry, whose acttime is the new date 2026-12-25.
        Runner.act(v, "pentry[0].pentryvaliddate=2026-12-25");
        assertTrue(Screen.take().stream().anyMatch(l -> l.startsWith("[pdm_bom_eco] confirm pentryvaliddate")));
        Runner.act(v, "confirm:pentryvaliddate:OK");
        FormView child = (FormView) v.getView(v.getPageCache().get("mmc_eco_entryinfo"));
        assertEquals(1, child.getModel().getEntryRowCount("entry"));
        assertEquals("A", child.getModel().getValue("entrymode", 0));
        assertEquals("2026-12-25", String.format("%tF", child.getModel().getValue("acttime", 0)));
    }

    @Test
    void ecoTypeWithoutAdjustAsksThenLocksActionTimesAndQty() {
        FormView v = open("pk:901");
        // ECO type 702 asks first. After OK the child disables acttime and then tranqty on both of
        // its rows, in the order Screen lists them.
        Runner.act(v, "pentry[0].ecotype=702");
        assertTrue(Screen.take().stream().anyMatch(l -> l.startsWith("[pdm_bom_eco] confirm ecotype")));
        Runner.act(v, "confirm:ecotype:OK");
        assertEquals(List.of("[pdm_ecobom] disabled row 0: acttime", "[pdm_ecobom] disabled row 1: acttime",
            "[pdm_ecobom] disabled row 0: tranqty", "[pdm_ecobom] disabled row 1: tranqty"), Screen.take());
    }

    @Test
    void versionRuleDOnlyOnTheFirstRowAndRuleBNarrowsTheBomPurposes() {
        FormView v = open("pk:901");
        // Rule D on row index 1 is refused with a message, and the row's rule stays A.
        Runner.act(v, "pentry[1].entryversioncontrol=D");
        assertTrue(Screen.take().contains("[pdm_bom_eco] message: 当前系统的初始版本只允许体现在产品分录的第一行分录中。"));
        assertEquals("A", v.getModel().getValue("entryversioncontrol", 1));
        // Under rule B on row 0, the BOM lookup filter includes type.purpose in ('A','C').
        Runner.act(v, "pentry[0].entryversioncontrol=B");
        Runner.act(v, "select:pentry:0");
        Screen.take();
        Runner.act(v, "f7:pentrybom");
        assertTrue(Screen.take().get(0).contains("type.purpose in ('A','C')"));
        // Switching row 0 to rule D narrows the bomtype lookup to purpose 'A', clears the row's
        // BOM and enables the product field.
        Runner.act(v, "pentry[0].entryversioncontrol=D");
        Screen.take();
        Runner.act(v, "f7:bomtype");
        assertEquals(List.of("[pdm_bom_eco] lookup bomtype of mpdm_bomtype filters [purpose = 'A']"), Screen.take());
        assertEquals(null, v.getModel().getValue("pentrybom", 0));
        assertEquals(Boolean.TRUE, v.getEnableStates().get("proentrymaterialid[0]"));
    }

    @Test
    void changeTypeConfirmedDeletesRowsAndStoredEcoBoms() {
        FormView v = open("pk:901");
        // Cancel restores A. Yes empties pentry, leaves no pdm_ecobom in Store and switches the
        // child to pdm_ecoroute.
        Runner.act(v, "changetype=B");
        Runner.act(v, "confirm:changetype:Cancel");
        assertEquals("A", v.getModel().getValue("changetype"));
        Runner.act(v, "changetype=B");
        Runner.act(v, "confirm:changetype:Yes");
        assertEquals(0, v.getModel().getEntryRowCount("pentry"));
        assertTrue(Store.all("pdm_ecobom").isEmpty());
        assertEquals("pdm_ecoroute", lastChild(v).getFormId());
    }

    @Test
    void leavingARowCachesTheChildsEntries() {
        FormView v = open("pk:901");
        // Leaving row 0 serialises its child's two entries into the cache under 1001, then shows
        // ECO BOM 1002 in EDIT.
        Runner.act(v, "row:pentry:1");
        assertEquals(2, cached(v, 1001).getDynamicObjectCollection("entry").size());
        assertEquals(OperationStatus.EDIT, lastChild(v).getStatus());
        assertEquals("1002", String.valueOf(((BaseShowParameter) lastChild(v)).getPkId()));
    }

    @Test
    void saveStoresTheEcoBomsOfAllRows() {
        FormView v = open();
        // Row 1 is visited before save so its child has been shown. Each saved row's ECO BOM then
        // matches its BOM number and has ECO type 701, and the second row's, from BOM 502, carries
        // configured code 851.
        act(v, "org=1", "item:acptb_pentry:acptbi_pentry_new", "select:pentry:0", "f7:pentrybom",
            "return:pdm_bom:[501,502]", "row:pentry:1", "op:save");
        DynamicObject saved = Store.get("pdm_bom_eco", v.getModel().getPKValue());
        for (DynamicObject row : saved.getDynamicObjectCollection("pentry")) {
            DynamicObject ecoBom = Store.get("pdm_ecobom", row.getLong("ecobomid"));
            assertEquals(row.getDynamicObject("pentrybom").getString("number"), ecoBom.getString("number"));
            assertEquals(701L, ecoBom.getDynamicObject("ecotype").getPkValue());
        }
        long secondEcoBom = saved.getDynamicObjectCollection("pentry").get(1).getLong("ecobomid");
        assertEquals(851L, Store.get("pdm_ecobom", secondEcoBom).getDynamicObject("configuredcode").getPkValue());
    }

    @Test
    void failedSubmitOfANewBillRemovesTheSavedEcoBoms() {
        FormView v = open("param:ids=501");
        // Visiting row 0 gives the new bill an ECO BOM id. With billstatus C the submit fails,
        // that ECO BOM is absent from Store, and its page-cache copy is still present.
        Runner.act(v, "row:pentry:0");
        long ecoBomId = v.getModel().getEntryRowEntity("pentry", 0).getLong("ecobomid");
        Runner.act(v, "billstatus=C");
        Runner.act(v, "op:submit");
        assertTrue(Screen.take().stream().anyMatch(l -> l.contains("operation submit error")));
        assertEquals(null, Store.get("pdm_ecobom", ecoBomId));
        assertNotNull(cached(v, ecoBomId));
    }

    @Test
    void closingWithChildEditsAsksFirst() {
        FormView v = open("pk:901");
        // An edit made in the child view makes close ask continue_close, and the view stays open
        // until Yes.
        Runner.act((FormView) v.getView(v.getPageCache().get("mmc_eco_entryinfo")), "iscoproduct=true");
        Runner.act(v, "close");
        assertTrue(Screen.take().stream().anyMatch(l -> l.startsWith("[pdm_bom_eco] confirm continue_close")));
        assertTrue(!v.isClosed());
        Runner.act(v, "confirm:continue_close:Yes");
        assertTrue(v.isClosed());
    }
    @Test
    void pickedRoutesFillTheRows() {
        FormView v = open();
        // Under change type B, routes 601 and 602 fill row 0 with Route A and old route version
        // 403 and append a row for 602. ECO route RT-A with unit 11 is cached, and the child
        // becomes pdm_ecoroute.
        act(v, "org=1", "changetype=B", "item:acptb_pentry:acptbi_pentry_new", "select:pentry:0", "f7:pentryroute",
            "return:pdm_route:[601,602]");
        DynamicObject first = v.getModel().getEntryRowEntity("pentry", 0);
        assertEquals("Route A", first.getString("pentryroutename"));
        assertEquals(403L, first.getDynamicObject("pentryoldrtversion").getPkValue());
        assertEquals(602L, v.getModel().getEntryRowEntity("pentry", 1).getDynamicObject("pentryroute").getPkValue());
        DynamicObject ecoRoute = cached(v, first.getLong("ecorouteid"));
        assertEquals("RT-A", ecoRoute.getString("number"));
        assertEquals(11L, ecoRoute.getDynamicObject("unit").getPkValue());
        assertEquals("pdm_ecoroute", lastChild(v).getFormId());
        // Visiting row 1 creates its ECO route, which is cached with config code 851.
        Runner.act(v, "row:pentry:1");
        long secondEcoRoute = v.getModel().getEntryRowEntity("pentry", 1).getLong("ecorouteid");
        assertEquals(851L, cached(v, secondEcoRoute).getDynamicObject("configcode").getPkValue());
    }

    @Test
    void productUnderRuleDTakesItsOnlyVersionAndNeedsACodeRule() {
        FormView v = open("pk:901");
        // Under rule D, product 101 sets material 201 and new version 401 on the row and in the
        // cached ECO BOM.
        Runner.act(v, "pentry[0].entryversioncontrol=D");
        Runner.act(v, "pentry[0].proentrymaterialid=101");
        DynamicObject row = v.getModel().getEntryRowEntity("pentry", 0);
        assertEquals(201L, row.getDynamicObject("proentrymaterial").getPkValue());
        assertEquals(401L, row.getDynamicObject("pentrynewversion").getPkValue());
        assertEquals(401L, cached(v, row.getLong("ecobomid")).getDynamicObject("version").getPkValue());
        // Product 103 is refused with a message and version 401 stays. Once code rule 801 is
        // deleted, product 102 gives a tip and the product field is cleared.
        Runner.act(v, "pentry[0].proentrymaterialid=103");
        assertTrue(Screen.take().contains("[pdm_bom_eco] message: 第1行产品分录的物料MAT-C没有物料生产信息,或不是可主产品。"));
        assertEquals(401L, ((DynamicObject) v.getModel().getValue("pentrynewversion", 0)).getPkValue());
        Store.delete("bos_coderule", 801L);
        Runner.act(v, "pentry[0].proentrymaterialid=102");
        assertTrue(Screen.take().contains("[pdm_bom_eco] tip: BOM编码规则不存在或未启用，请核验。"));
        assertEquals(null, v.getModel().getValue("proentrymaterialid", 0));
    }

    @Test
    void bomTypeGoesToTheChildAndAuxPropertyToTheCache() {
        FormView v = open("pk:901");
        // Going to row 1 and back shows row 0's child again. bomtype then reaches the child's type
        // field, while the aux property reaches only the cached ECO BOM 1001.
        Runner.act(v, "row:pentry:1");
        Runner.act(v, "row:pentry:0");
        FormView child = (FormView) v.getView(v.getPageCache().get("mmc_eco_entryinfo"));
        Runner.act(v, "pentry[0].bomtype=302");
        assertEquals(302L, ((DynamicObject) child.getModel().getValue("type")).getPkValue());
        Runner.act(v, "pentry[0].bomauxproperty=361");
        assertEquals(361L, cached(v, 1001).getDynamicObject("auxproperty").getPkValue());
    }

    @Test
    void componentEditSurvivesARowSwitchAndIsSaved() {
        FormView v = open("pk:901");
        // A component quantity typed in the child is still there after leaving row 0 and coming
        // back, and save writes 5 to stored ECO BOM 1001.
        Runner.act(child(v), "entry[0].entryqtynumerator=5");
        Runner.act(v, "row:pentry:1");
        Runner.act(v, "row:pentry:0");
        assertEquals(2, child(v).getModel().getEntryRowCount("entry"));
        Runner.act(v, "op:save");
        assertEquals(5, Store.get("pdm_ecobom", 1001L).getDynamicObjectCollection("entry").get(0).getInt("entryqtynumerator"));
    }

    @Test
    void furtherPickedRoutesFollowTheFirstAboveAnEmptyRow() {
        FormView v = open();
        // Two empty rows are added and row 0 is selected; route 601 fills row 0 and 602 lands on
        // row 1.
        act(v, "org=1", "changetype=B", "item:acptb_pentry:acptbi_pentry_new", "item:acptb_pentry:acptbi_pentry_new",
            "select:pentry:0", "f7:pentryroute", "return:pdm_route:[601,602]");
        assertEquals(602L, v.getModel().getEntryRowEntity("pentry", 1).getDynamicObject("pentryroute").getPkValue());
    }

    @Test
    void refusedProductAndRuleDArePutBackOnce() {
        FormView v = open("pk:901");
        // With row 0's bomtype cleared, product 102 on that row ends as 101 again. Rule D on row 1
        // is refused, and row 1's product 102 is left as it was.
        Runner.act(v, "pentry[0].bomtype=");
        Runner.act(v, "pentry[0].proentrymaterialid=102");
        assertEquals(101L, ((DynamicObject) v.getModel().getValue("proentrymaterialid", 0)).getPkValue());
        Runner.act(v, "pentry[1].entryversioncontrol=D");
        assertEquals(102L, ((DynamicObject) v.getModel().getValue("proentrymaterialid", 1)).getPkValue());
    }

    @Test
    void afterSubmitTheChildShowsTheFirstRowsEcoBom() {
        FormView v = open("pk:901");
        // After submit the child is shown in VIEW and still lists the first row's two entries.
        Runner.act(v, "op:submit");
        assertEquals(OperationStatus.VIEW, lastChild(v).getStatus());
        assertEquals(2, child(v).getModel().getEntryRowCount("entry"));
    }

    @Test
    void closingWithAComponentEditAsksFirst() {
        FormView v = open("pk:901");
        // A component edit alone also keeps close from finishing.
        Runner.act(child(v), "entry[0].entryqtynumerator=5");
        Runner.act(v, "close");
        assertTrue(!v.isClosed());
    }

    @Test
    void routeReplaceNameTypedInTheChildIsSaved() {
        FormView v = open();
        // A route replace name typed in row 0's child is written to the stored ECO route when the
        // parent saves.
        act(v, "org=1", "changetype=B", "item:acptb_pentry:acptbi_pentry_new", "row:pentry:0");
        Runner.act(child(v), "routereplacename=R9");
        Runner.act(v, "op:save");
        long ecoRouteId = v.getModel().getEntryRowEntity("pentry", 0).getLong("ecorouteid");
        assertEquals("R9", Store.get("pdm_ecoroute", ecoRouteId).getString("routereplacename"));
    }
}
