package kd.mmc.pdm.formplugin.mftbom.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

class ReplacePlanUserReportTest {

    private static final String REPORT = "mpdm_replaceplanreport";

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Screen.take();
        Runner.loadData(new File("src/test/resources/mftbom/replaceplan.json"));
    }

    private static List<DynamicObject> rows(FormView v) {
        return v.getReport().getRows();
    }

    private static String cells(FormView v, String field) {
        return rows(v).stream().map(r -> String.valueOf(r.get(field))).collect(Collectors.joining(","));
    }

    @Test
    void reportGivesOneRowPerPlanMainAndNewSubstituteWithMergedCells() {
        FormView v = Runner.open(REPORT, List.of("org:100"));
        assertEquals("1001,1001,1001,1001,1002", cells(v, "id"));
        assertEquals("MAT-A,MAT-A,MAT-A,MAT-B,MAT-F", cells(v, "maternumber"));
        // the second main material repeats the plan's substitutes: their cells are blanked
        assertEquals("SUB-C,SUB-D,SUB-E,null,SUB-C", cells(v, "repmaternumber"));
        assertEquals(-1L, rows(v).get(3).get("repmaterentryid"));
        // only RP-002 is used by a BOM entry
        assertEquals("0,0,0,0,1", cells(v, "bomuser"));
        List<String> screen = Screen.take();
        assertTrue(screen.contains("[mpdm_replaceplanreport] merged rows 0-3: id,createorg,number,name,replacemethod,"
            + "replacestra,byratio,status,enable,bomuser"), screen.toString());
        assertTrue(screen.stream().anyMatch(l -> l.startsWith("[mpdm_replaceplanreport] merged rows 0-2: mainmaterentryid,")));
        assertEquals(3, screen.size());
    }

    @Test
    void openerParametersFillTheFilterAndSearch() {
        FormView v = Runner.open(REPORT, List.of("param:bizOrgId=100", "param:pkIds=\"[1002]\""));
        assertEquals(100L, ((DynamicObject) v.getModel().getValue("orgf")).getLong("id"));
        assertEquals("1002", cells(v, "id"));
    }

    @Test
    void filtersByMaterialNumberWordsAndReplaceMethod() {
        FormView v = Runner.open(REPORT, List.of("org:100"));
        Runner.act(v, "materielinfof=[26]");
        Runner.act(v, "search");
        assertEquals("1002", cells(v, "id"));
        Runner.act(v, "materielinfof=");
        Runner.act(v, "replacenumberf=RP-9  RP-001");
        Runner.act(v, "search");
        assertEquals("1001,1001,1001,1001", cells(v, "id"));
        Runner.act(v, "replacenumberf=");
        Runner.act(v, "replacemethodf=B");
        Runner.act(v, "search");
        assertEquals("1002", cells(v, "id"));
        Runner.act(v, "replacemethodf=C");
        Runner.act(v, "replacestraf=B");
        Runner.act(v, "search");
        assertEquals("1001,1001,1001,1001", cells(v, "id"));
    }

    @Test
    void anEmptyOrgStopsTheSearch() {
        FormView v = Runner.open(REPORT, List.of("org:0"));
        assertEquals(List.of("[mpdm_replaceplanreport] error: 生产组织不能为空，请填写生产组织。"), Screen.take());
        assertEquals(0, rows(v).size());
    }

    @Test
    void billOperationsRunOnTheSelectedPlans() {
        FormView v = Runner.open(REPORT, List.of("org:100"));
        Screen.take();
        Runner.act(v, "item:toolbarap:submit");
        assertEquals(List.of("[mpdm_replaceplanreport] tip: 请选择要执行的数据。"), Screen.take());
        Runner.act(v, "select:reportlistap:4");
        Runner.act(v, "item:toolbarap:submit");
        Runner.act(v, "item:toolbarap:audit");
        assertEquals(List.of("[mpdm_replaceplanreport] success: 提交成功。", "[mpdm_replaceplanreport] success: 审核成功。"),
            Screen.take());
        assertEquals("C", Store.get("mpdm_replaceplan", 1002L).getString("status"));
        Runner.act(v, "select:reportlistap:0,1");
        Runner.act(v, "item:toolbarap:audit");
        assertEquals(List.of("[mpdm_replaceplanreport] error: record 1001: status C does not allow audit"), Screen.take());
        Runner.act(v, "item:toolbarap:disable");
        assertEquals("0", Store.get("mpdm_replaceplan", 1001L).getString("enable"));
        Runner.act(v, "item:toolbarap:copy");
        assertTrue(Screen.take().contains("[mpdm_replaceplanreport] shows form mpdm_replaceplan (MainNewTabPage) params {org=100}"));
        assertNull(Store.get("mpdm_replaceplan", 0L));
    }
}
