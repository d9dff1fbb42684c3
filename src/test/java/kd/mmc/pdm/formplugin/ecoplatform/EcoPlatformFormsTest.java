/*
 * Exercises several forms of the ECO platform against the example data set. It covers the
 * platform's tabs opening embedded report forms, the export name of the apply grid, the enable and
 * default rules of the change-type form, and the plan-program save check and lookup filters. Each
 * test opens a form by id with option strings through Runner.open and acts on it with text
 * commands. It then reads the resulting model values, view states, Store records or Screen
 * messages.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

class EcoPlatformFormsTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        // Here the screen is emptied before the load, unlike the other test classes, so any
        // messages the load writes stay on it. Tests that compare whole screen output therefore
        // call Screen.take themselves first.
        Screen.take();
        Runner.loadData(new File("src/main/resources/examples/ecoplatform.json"));
    }

    /**
     * The varargs options become the list that Runner.open expects; with no options the form opens
     * with an empty list.
     */
    private static FormView open(String formId, String... options) {
        return Runner.open(formId, List.of(options));
    }

    @Test
    void platformOpensEachReportOnceInItsContainer() {
        FormView v = open("pdm_eco_platform");
        // Two clicks on tabpageap1 and one on tabpageap still leave exactly two shown forms, so a
        // report that is already shown is not shown again. The apply report comes first in
        // applyflex, and the change report's page id is kept in the page cache under changecache.
        Runner.act(v, "tab:tabap:tabpageap1");
        Runner.act(v, "tab:tabap:tabpageap1");
        Runner.act(v, "tab:tabap:tabpageap");
        assertEquals(2, v.getShownForms().size());
        assertEquals("pdm_eco_applyplatform", v.getShownForms().get(0).getFormId());
        assertEquals("applyflex", v.getShownForms().get(0).getOpenStyle().getTargetKey());
        assertEquals("changeflex", v.getShownForms().get(1).getOpenStyle().getTargetKey());
        assertEquals(v.getShownForms().get(1).getPageId(), v.getPageCache().get("changecache"));
    }

    @Test
    void exportOfTheApplyGridIsNamed() {
        open("pdm_eco_platform");
        Screen.take();
        // Finds the embedded apply report among all live views, because opening the platform is
        // enough to create it.
        FormView report = (FormView) FormView.views().values().stream()
            .filter(f -> "pdm_eco_applyplatform".equals(f.getFormId())).findFirst().get();
        report.exportEntry("entryentitys");
        // The whole screen output must equal this single export line, so nothing else may be
        // written during the export.
        assertEquals(List.of("[pdm_eco_applyplatform] exported entryentitys as 导出数据_工程变更申请"), Screen.take());
    }

    @Test
    void changeTypeEnablesDaysAndRestoresPendingQtyTypeInUse() {
        FormView v = open("pdm_ecotype", "pk:11");
        // Record 11 opens with estimatestatusday disabled and ctrlstrategy 5, and setting
        // statustype to B enables the day field.
        assertEquals(Boolean.FALSE, v.getEnableStates().get("estimatestatusday"));
        assertEquals("5", v.getModel().getValue("ctrlstrategy"));
        Runner.act(v, "statustype=B");
        assertEquals(Boolean.TRUE, v.getEnableStates().get("estimatestatusday"));
        Screen.take();
        // On record 11 the change to B is set back to A with a tip, while record 12 keeps B, so
        // the same edit behaves differently per record.
        Runner.act(v, "pendingqtytype=B");
        assertEquals("A", v.getModel().getValue("pendingqtytype"));
        assertTrue(Screen.take().get(0).contains("tip: "));
        FormView unused = open("pdm_ecotype", "pk:12");
        Runner.act(unused, "pendingqtytype=B");
        assertEquals("B", unused.getModel().getValue("pendingqtytype"));
    }

    @Test
    void groupNumbersDisabledHidesGroupKeyTypeAndDefaultsIt() {
        // The property is set before the form opens and cleared in the finally block, so the other
        // tests in the same JVM run with it unset.
        System.setProperty("kd.mmc.pdm.disablegroupno", "true");
        try {
            FormView v = open("pdm_ecotype", "pk:11");
            // With group numbers disabled, groupkeytype is hidden and defaults to C, and
            // ctrlstrategy comes back empty instead of the 5 seen without the property.
            assertEquals(Boolean.FALSE, v.getVisibleStates().get("groupkeytype"));
            assertEquals("C", v.getModel().getValue("groupkeytype"));
            assertEquals("", v.getModel().getValue("ctrlstrategy"));
        } finally {
            System.clearProperty("kd.mmc.pdm.disablegroupno");
        }
    }

    @Test
    void planProgramSaveChecksSupplySourcesAgainstDemandSources() {
        FormView missing = open("pdm_planprogram_eco", "pk:51");
        Screen.take();
        // A rejected save returns null, and the first tip names DS-FORECAST, the demand source on
        // record 51 that has no supply source to match.
        assertEquals(null, missing.doOperation("save", kd.bos.dataentity.OperateOption.create()));
        assertTrue(Screen.take().get(0).contains("DS-FORECAST"));
        FormView plain = open("pdm_planprogram_eco", "pk:52");
        plain.doOperation("save", kd.bos.dataentity.OperateOption.create());
        // Record 52 saves, and its first two entries are stored with entrydemandtype A and B, in
        // that order.
        assertEquals("A", Store.get("pdm_planprogram_eco", 52L).getDynamicObjectCollection("entryentity").get(0).getString("entrydemandtype"));
        assertEquals("B", Store.get("pdm_planprogram_eco", 52L).getDynamicObjectCollection("entryentity").get(1).getString("entrydemandtype"));
    }

    @Test
    void planProgramLookupsAreLimited() {
        FormView v = open("pdm_planprogram_eco", "pk:51");
        ListShowParameter sources = v.f7("entryppdemandds", 0);
        // The source lookup on row 0 is limited to id 41. The supplymodel lookup gets the
        // fieldtype filter when its list is fetched through getLookUpList but has no filter when
        // opened by a click.
        assertEquals("[id in (41)]", sources.allFilters().toString());
        assertEquals("[fieldtype = 'pdm']", v.f7("supplymodel", -1, "getLookUpList").allFilters().toString());
        assertEquals(Collections.emptyList(), v.f7("supplymodel", -1, "click").allFilters());
    }
}
