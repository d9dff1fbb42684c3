/*
 * Tests the product configurator form pdm_productconfigure and its variant-material form. Before
 * each test the Store is emptied and reloaded from the configurator fixture, a global request
 * context for user 1 and org 100 is set, and pending Screen messages are drained. Views are opened
 * through BehindLicence.open with alternating custom parameters; the one exception goes through
 * Runner.open and expects a refusal. Helpers flatten the component tree and the feature grid into
 * strings such as "1.1 FRAME+;" and "5001=RED;", so a single assertEquals checks row order, ticks
 * and values together. pick imitates choosing a value in the selector pop-up.
 */
package kd.mmc.pdm.formplugin.productconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;
import kd.mmc.pdm.common.constants.Productconfig;

/**
 * The product configurator (ProductConfigsEdit). The licence check in preOpenForm always refuses,
 * so after the first test every view is made by the stand-in past preOpenForm.
 */
class ProductConfigsEditTest {

    /**
     * Form id used for opening, for Store.get reads and for the Store.all counts that prove a save
     * wrote nothing.
     */
    private static final String FORM = "pdm_productconfigure";

    @BeforeEach
    void load() throws Exception {
        // The Store is cleared before loading so that records saved by one test never reach the
        // next, and the context is set before any view opens.
        Store.clear();
        Runner.loadData(new File("src/test/resources/productconfig/configurator.json"));
        RequestContext.setGlobal(new RequestContext(1L, 100L));
        // Drains messages produced while loading, so later Screen.take calls see only the test's
        // own output.
        Screen.take();
    }

    /**
     * params alternate key and value. For example, ("material", 1001L, "org", 100L) sets two
     * custom params. An odd count fails at params[i + 1], and a non-String key fails the cast.
     */
    static FormView open(String formId, String parentPageId, Object... params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setParentPageId(parentPageId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return kd.bos.stub.BehindLicence.open(p);
    }

    static FormView bike() {
        // Material 1001 in org 100; per the assertions it loads scheme 8001 and explodes its BOM
        // into the component tree.
        return open(FORM, null, "material", 1001L, "org", 100L, "datetime", "2026-02-01 10:00:00");
    }

    static FormView car(Object... more) {
        List<Object> params = new ArrayList<>(List.of("material", 2001L, "org", 100L, "datetime", "2026-02-01 10:00:00"));
        // Extra pairs are appended after the three defaults, e.g. car("configcode", 9501L) adds a
        // fourth custom param.
        Collections.addAll(params, more);
        return open(FORM, null, params.toArray());
    }

    static String tree(FormView v) {
        StringBuilder s = new StringBuilder();
        for (DynamicObject r : v.getModel().getEntryEntity("treeentryentity")) {
            // Sequence, material number, then + for a ticked row or - for an unticked one, e.g.
            // "1.1.2 SADDLE-B-;".
            s.append(r.getString("entryseq")).append(' ').append(r.getDynamicObject("entrymaterial").getString("number"))
                .append(r.getBoolean("checkbox") ? "+" : "-").append(';');
        }
        return s.toString();
    }

    static String features(FormView v) {
        StringBuilder s = new StringBuilder();
        for (DynamicObject r : v.getModel().getEntryEntity("entryentity")) {
            // An empty value still prints, as in "5002=;", so unset rows stay visible in the
            // string.
            s.append(r.getString("featurenumberid")).append('=').append(r.getString("featurevalue")).append(';');
        }
        return s.toString();
    }

    static void pick(FormView v, int row, String value) {
        // The row must be selected before the click so that the selector opens for that row and
        // the returned data lands on it.
        v.select("entryentity", new int[] {row});
        v.click("featurevalue");
        Map<String, Object> data = new HashMap<>();
        data.put("entryvalue", value);
        data.put("entryvaluename", value.toLowerCase());
        data.put("entryid", "");
        // The selector's answer is a datas list with one entry: the value, its lowercased name and
        // an empty entryid. It is copied into a HashMap so the map handed over is mutable.
        v.returnData("featurevalueselect", new HashMap<>(Map.of("datas", List.of(data))));
    }

    @Test
    void licenceRefusesTheOpening() {
        // Runner.open returns null when the form is refused, and the refusal text is the only
        // message.
        assertNull(Runner.open(FORM, List.of("org:100", "param:material=1001", "param:datetime=20260201")));
        assertEquals(List.of("[pdm_productconfigure] not opened: No licence for the group 产品选配."), Screen.take());
    }

    @Test
    void componentSchemeExplodesTheSuperBomIntoTheTree() {
        FormView v = bike();
        // SADDLE-A and SADDLE-B are siblings with only A ticked; BELL starts unticked.
        assertEquals("1 BIKE+;1.1 FRAME+;1.1.1 SADDLE-A+;1.1.2 SADDLE-B-;1.2 WHEEL+;1.3 BELL-;", tree(v));
        assertEquals(8001L, ((DynamicObject) v.getModel().getValue("productconfigplan")).getLong("id"));
        assertTrue(Screen.take().contains("[pdm_productconfigure] hidden: tabpageap1"));
    }

    @Test
    void featureSchemeFillsTheGridAndASavedConfigurationComesBackOverIt() {
        // Without a configcode the scheme fills 5001 with RED and leaves 5002 empty. With
        // configcode 9501 the saved configuration 9001 replaces the grid with its single BLUE row.
        assertEquals("5001=RED;5002=;", features(car()));
        FormView v = car("configcode", 9501L);
        assertEquals("5001=BLUE;", features(v));
        assertEquals(9001L, v.getModel().getValue("id"));
        assertEquals("CAR-1", ((DynamicObject) v.getModel().getValue("masterconfigcode")).getString("number"));
    }

    @Test
    void tickingASingleChoiceRowUnticksItsSiblings() {
        FormView v = bike();
        // Rows count from 0, so row 3 is 1.1.2 SADDLE-B. Ticking it unticks SADDLE-A at row 2, and
        // cacheSeq is left empty afterwards.
        v.setValue("checkbox", true, 3);
        assertEquals("1 BIKE+;1.1 FRAME+;1.1.1 SADDLE-A-;1.1.2 SADDLE-B+;1.2 WHEEL+;1.3 BELL-;", tree(v));
        assertEquals("", v.getPageCache().get("cacheSeq"));
    }

    @Test
    void quantityOutsideItsRangeGoesBackToTheMinimum() {
        FormView v = bike();
        Screen.take();
        // Row 4 is 1.2 WHEEL, whose range the tip gives as [2,4]. Entering 9 sets it back to 2.
        // compareTo is used because BigDecimal.equals also compares scale.
        v.setValue("entryqty", 9, 4);
        assertEquals(0, new java.math.BigDecimal(2).compareTo((java.math.BigDecimal) v.getModel().getValue("entryqty", 4)));
        assertTrue(Screen.take().contains("[pdm_productconfigure] tip: 序号为1.2的组件数量必须在范围[2,4]内。"));
    }

    @Test
    void anOrgWithoutSchemeIsRefusedAndTheOldOrgComesBack() {
        // Org 200 exists but has no scheme for Bike. Switching prodorgid to it (row -1 means the
        // header) tips, and the org, tree and scheme stay as they were.
        Store.load(Map.of("bos_org", List.of(Map.of("id", 200, "number", "ORG2", "name", "Plant 2"))));
        FormView v = bike();
        Screen.take();
        v.setValue("prodorgid", 200L, -1);
        assertTrue(Screen.take().contains("[pdm_productconfigure] tip: 物料“Bike”在该组织下没有可用的配置方案。"));
        assertEquals(100L, ((DynamicObject) v.getModel().getValue("prodorgid")).getLong("id"));
        assertEquals("1 BIKE+;1.1 FRAME+;1.1.1 SADDLE-A+;1.1.2 SADDLE-B-;1.2 WHEEL+;1.3 BELL-;", tree(v));
        assertEquals(8001L, ((DynamicObject) v.getModel().getValue("productconfigplan")).getLong("id"));
    }

    @Test
    void withoutALoadedSchemePreviewAndSaveOnlyTip() {
        Store.load(Map.of("bos_org", List.of(Map.of("id", 200, "number", "ORG2", "name", "Plant 2"))));
        // Opened directly in org 200, so no scheme is loaded; both preview and save only tip, no
        // form is shown and the Store still holds one record.
        FormView v = open(FORM, null, "material", 1001L, "org", 200L, "datetime", "2026-02-01 10:00:00");
        Screen.take();
        v.itemClick("tbmain", "configpreview");
        v.doOperation("donothing_savelist", kd.bos.dataentity.OperateOption.create());
        String tip = "[pdm_productconfigure] tip: 请先加载产品配置方案。";
        assertEquals(List.of(tip, tip), Screen.take());
        assertTrue(v.getShownForms().isEmpty());
        assertEquals(1, Store.all(FORM).size());
    }

    @Test
    void variantMaterialLoadsItsConfigurableMaterial() {
        // Material "0" leaves the grid empty. Setting the org and then variant material 2101 loads
        // configurable material CAR and the same grid as car().
        FormView v = open("pdm_productconfig_varmat", null, "source", "varmat", "material", "0", "org", "100",
            "datetime", "2026-02-01 10:00:00");
        assertEquals("", features(v));
        v.setValue("prodorgid", 100L, -1);
        v.setValue("varmaterial", 2101L, -1);
        assertEquals("CAR", ((DynamicObject) v.getModel().getValue("materielno")).getString("number"));
        assertEquals("5001=RED;5002=;", features(v));
    }

    @Test
    void pickingValuesBringsRelatedFeaturesAndAppliesTheRules() {
        FormView v = car();
        // Row 1 is feature 5002. With LUX picked there, the selector for row 0 offers only one
        // value. Picking SPORT and then BLUE adds rim 5003 CHROME with fromfeatureid 5001 and
        // drops the trim row. Switching back to RED reverses both changes.
        pick(v, 1, "LUX");
        v.select("entryentity", new int[] {0});
        v.click("featurevalue");
        // The last shown form is the selector that the click just opened.
        FormShowParameter selector = v.getShownForms().get(v.getShownForms().size() - 1);
        assertEquals("pdm_featurevalselector", selector.getFormId());
        assertEquals(1, ((List<?>) selector.getCustomParam("list")).size(), "BLUE's rule fails with trim LUX");
        pick(v, 1, "SPORT");
        pick(v, 0, "BLUE");
        assertEquals("5001=BLUE;5003=CHROME;", features(v), "rim comes with blue, trim goes without red");
        assertEquals("5001", v.getModel().getValue("fromfeatureid", 1));
        pick(v, 0, "RED");
        assertEquals("5001=RED;5002=;", features(v), "the rim goes, the trim comes back");
    }

    @Test
    void clearingAValueResetsItsRowAndDropsItsRelatedRows() {
        FormView v = car();
        pick(v, 0, "BLUE");
        v.select("entryentity", new int[] {0});
        // Clearing BLUE drops the rim row it brought and resets configprocess to its unset text.
        v.setValue("featurevalue", "", 0);
        assertEquals("5001=;", features(v));
        assertEquals("值状态：未设置；值来源类型：；值来源：；", v.getModel().getValue("configprocess", 0));
    }

    @Test
    void clearingAnExtraValueRowDropsOnlyThatRow() {
        FormView v = car();
        v.select("entryentity", new int[] {1});
        v.click("featurevalue");
        List<Map<String, Object>> datas = new ArrayList<>();
        // Three values returned in one pick make three 5002 rows. Clearing row 2 (LUX) removes
        // only that row.
        for (String value : List.of("SPORT", "LUX", "X")) {
            datas.add(new HashMap<>(Map.of("entryvalue", value, "entryvaluename", value.toLowerCase(), "entryid", "")));
        }
        v.returnData("featurevalueselect", new HashMap<>(Map.of("datas", datas)));
        assertEquals("5001=RED;5002=SPORT;5002=LUX;5002=X;", features(v));
        v.select("entryentity", new int[] {2});
        v.setValue("featurevalue", "", 2);
        assertEquals("5001=RED;5002=SPORT;5002=X;", features(v));
    }

    @Test
    void previewShowsTheCheckedRows() {
        FormView v = bike();
        // The preview receives previewtype "1" and the four ticked rows: BIKE, FRAME, SADDLE-A and
        // WHEEL.
        v.itemClick("tbmain", "configpreview");
        FormShowParameter p = v.getShownForms().get(0);
        assertEquals("pdm_pconfigpreview", p.getFormId());
        assertEquals("1", p.getCustomParam("previewtype"));
        assertEquals(4, ((java.util.Collection<?>) p.getCustomParam("decs")).size());
    }

    @Test
    void savingTheComponentsStoresTheChosenRowsWithANewConfigurationCode() {
        FormView v = bike();
        // Row 5 is 1.3 BELL, so five rows are ticked and all five are stored. The new code BIKE-1
        // shows both on the stored record and in the model.
        v.setValue("checkbox", true, 5);
        v.doOperation("donothing_savelist", kd.bos.dataentity.OperateOption.create());
        long id = (Long) v.getModel().getValue("id");
        DynamicObject saved = Store.get(FORM, id);
        assertEquals(5, saved.getDynamicObjectCollection("treeentryentity").size());
        assertEquals("BIKE-1", saved.getDynamicObject("masterconfigcode").getString("number"));
        assertEquals("BIKE-1", ((DynamicObject) v.getModel().getValue("masterconfigcode")).getString("number"));
    }

    @Test
    void savingTheComponentsSkipsATickedRowUnderAnUntickedOne() {
        FormView v = bike();
        // Ticking SADDLE-B (unticking SADDLE-A) and then unticking FRAME leaves SADDLE-B ticked
        // under an unticked parent, so only 1 and 1.2 are saved.
        v.setValue("checkbox", true, 3);
        v.setValue("checkbox", false, 1);
        assertEquals("1;1.2;", savedSeqs(v));
    }

    @Test
    void aConfigurableTreeKeepsItsNumberOrderWithTheHiddenRows() {
        DynamicObject scheme = Store.get("pdm_proconfigscheme", 8001L);
        // Scheme 8001 is switched to bomopentype "C", and eight copies of material 1003 are
        // appended to BOM 3001. The new rows are numbered 1.4 to 1.11 and saved in numeric order,
        // so 1.10 follows 1.9. 1.3 is absent from the saved list.
        scheme.set("bomopentype", "C");
        Store.save(scheme);
        DynamicObject bom = Store.get("pdm_mftbom", 3001L);
        for (int i = 0; i < 8; i++) {
            Store.fill(bom, Map.of("entry", List.of(Map.of("entrymaterialid", 1003, "entryunit", 1, "entryqty", 1,
                "entryqtynumerator", 1, "entryqtydenominator", 1))));
        }
        Store.save(bom);
        FormView v = bike();
        assertEquals("1;1.1;1.2;1.4;1.5;1.6;1.7;1.8;1.9;1.10;1.11;", savedSeqs(v));
    }

    /** Saves the configuration and lists the stored tree rows' sequence numbers. */
    private static String savedSeqs(FormView v) {
        // Saving happens here, so any ticks the caller set beforehand are already applied; the
        // stored record is then found by the model's id.
        v.doOperation("donothing_savelist", kd.bos.dataentity.OperateOption.create());
        StringBuilder s = new StringBuilder();
        for (DynamicObject r : Store.get(FORM, v.getModel().getValue("id")).getDynamicObjectCollection("treeentryentity")) {
            s.append(r.getString("entryseq")).append(';');
        }
        return s.toString();
    }

    @Test
    void savingChecksTheDenominatorAndTheVariantHeader() {
        FormView v = bike();
        // Denominator 0 on row 1 (1.1 FRAME) makes the save report an error. A variant form
        // without an org only tips, and the Store count stays at one.
        v.getModel().setValue("entryqtydenominator", 0, 1);
        Screen.take();
        v.doOperation("donothing_savelist", kd.bos.dataentity.OperateOption.create());
        assertTrue(Screen.take().contains("[pdm_productconfigure] error: 序号为1.1的组件用量：分母不能为0。"));
        FormView varmat = open("pdm_productconfig_varmat", null, "source", "varmat", "material", "0", "datetime", "2026-02-01");
        Screen.take();
        varmat.doOperation("donothing_savefeaturelist", kd.bos.dataentity.OperateOption.create());
        assertEquals(List.of("[pdm_productconfig_varmat] tip: 请填写生产组织。"), Screen.take());
        assertEquals(1, Store.all(FORM).size());
    }

    @Test
    void savingTheFeaturesStoresTheChosenValues() {
        FormView v = car();
        v.doOperation("donothing_savefeaturelist", kd.bos.dataentity.OperateOption.create());
        DynamicObject saved = Store.get(FORM, v.getModel().getValue("id"));
        // The scheme's default RED is stored, with new code CAR-3.
        assertEquals("RED", saved.getDynamicObjectCollection("entryentity").get(0).getString("featurevalue"));
        assertEquals("CAR-3", saved.getDynamicObject("masterconfigcode").getString("number"));
    }

    @Test
    void aNewConfigurationCodeSkipsANumberInUse() {
        // With CAR-4 already held by a configured-code record of material 2001, the new code comes
        // out CAR-5.
        Store.load(Map.of("bd_configuredcode", List.of(Map.of("id", 9503, "number", "CAR-4", "material", 2001, "createtype", "0"))));
        FormView v = car();
        v.doOperation("donothing_savefeaturelist", kd.bos.dataentity.OperateOption.create());
        assertEquals("CAR-5", ((DynamicObject) v.getModel().getValue("masterconfigcode")).getString("number"));
    }

    @Test
    void aReloadedRelatedFeatureGoesWhenItsSourceValueChanges() {
        FormView v = car();
        pick(v, 0, "BLUE");
        v.doOperation("donothing_savefeaturelist", kd.bos.dataentity.OperateOption.create());
        // Reopened from the saved code's pk, the rim row comes back from storage and still leaves
        // when the colour changes to RED.
        FormView again = car("configcode", ((DynamicObject) v.getModel().getValue("masterconfigcode")).getPkValue());
        assertEquals("5001=BLUE;5003=CHROME;", features(again));
        pick(again, 0, "RED");
        assertEquals("5001=RED;5002=;", features(again));
    }

    @Test
    void savingTheFeaturesReportsABomThatIsNoLongerAudited() {
        FormView v = car();
        DynamicObject bom = Store.get("pdm_mftbom", 3003L);
        // BOM 3003 is set to status "B". The save fails as an operation error, the page cache
        // keeps the message and the BOM id as the string "3003", and nothing is stored.
        bom.set("status", "B");
        Store.save(bom);
        Screen.take();
        v.doOperation("donothing_savefeaturelist", kd.bos.dataentity.OperateOption.create());
        String message = "超级BOM“BOM-CAR”已不是审核且可用的状态，请检查超级BOM。";
        assertTrue(Screen.take().contains("[pdm_productconfigure] operation donothing_savefeaturelist error: " + message));
        assertEquals(message, v.getPageCache().get("exceptionMessage"));
        assertEquals("3003", v.getPageCache().get("errorSuperBomId"));
        assertEquals(1, Store.all(FORM).size());
    }

    @Test
    void closingReturnsTheConfigurationCode() {
        FormView v = car("configcode", 9501L);
        v.close();
        // resulttype 0 and the pk of the configuration code that was loaded.
        assertEquals(Map.of("resulttype", 0L, "configCodeBack", 9501L), v.getReturnData());
    }

    @Test
    void releaseClearsTheParentFlagAndTheHiddenRows() {
        PageCache parent = new PageCache("parentpage1");
        // The flag is placed on the parent page's cache before opening, and the view is linked to
        // it through parentPageId.
        parent.put("productconfig_open_pdm_productconfigure", "true");
        FormView v = open(FORM, "parentpage1", "material", 1001L, "org", 100L, "datetime", "2026-02-01 10:00:00");
        // The hidden-map entry is keyed by this view's page id, so closing the view must remove
        // exactly that key.
        Productconfig.getHiddenMap().put(v.getPageId(), new ArrayList<>());
        v.close();
        assertNull(parent.get("productconfig_open_pdm_productconfigure"));
        assertFalse(Productconfig.getHiddenMap().containsKey(v.getPageId()));
    }
}
