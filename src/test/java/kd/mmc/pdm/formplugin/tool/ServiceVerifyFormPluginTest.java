/*
 * Tests the service verify tool pdm_serviceverify. Runner actions fill cloud, app, service, method
 * and key/value parameter rows. Execute calls the service and writes the returned map as JSON into
 * codeeditap. Query opens the common query report for a cache id, and query_structure prints the
 * cached field structure. Each test starts with an empty Store and a drained Screen.
 */
package kd.mmc.pdm.formplugin.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.CodeEdit;
import kd.bos.report.ReportShowParameter;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

class ServiceVerifyFormPluginTest {

    @BeforeEach
    void clear() {
        Store.clear();
        Screen.take();
    }

    private static FormView open(String... actions) {
        FormView v = Runner.open("pdm_serviceverify", List.of());
        for (String a : actions) {
            Runner.act(v, a);
        }
        return v;
    }

    /** Fills the parameters of the planning data-source service for two records of the entity and executes it. */
    private static FormView execute() {
        // Two data-config records are loaded, so the executed query reports count 2.
        Store.load(Map.of("mrp_resource_dataconfig", List.of(Map.of("id", 41, "number", "DS-1"), Map.of("id", 42, "number", "DS-2"))));
        return open("cloud=mpscmm", "app=msplan", "service=IPlanDataSourceService", "method=query",
            "entry_param[0].param_key=entity", "entry_param[0].param_value=mrp_resource_dataconfig",
            "entry_param[1].param_key=select", "entry_param[1].param_value=number,name",
            "entry_param[2].param_key=select", "entry_param[2].param_value=id", "item:toolbarap:execute");
    }

    private static String cacheId(FormView v) {
        // Pulls the cacheid value out of the JSON text, with (?s) letting .* span lines; if
        // nothing matches, the whole text comes back unchanged.
        return ((CodeEdit) v.getControl("codeeditap")).getText().replaceAll("(?s).*\"cacheid\" : \"([^\"]+)\".*", "$1");
    }

    @Test
    void executeShowsTheReturnedMapAsJson() {
        // Executing with no parameters only tips. Cache ids look like plan-N, a second execute
        // gives N+1, and an unknown method throws IllegalStateException.
        open("item:toolbarap:execute");
        assertEquals(List.of("[pdm_serviceverify] tip: param is empty."), Screen.take());
        FormView v = execute();
        String first = cacheId(v);
        assertEquals(true, first.matches("plan-\\d+"));
        assertEquals(true, ((CodeEdit) v.getControl("codeeditap")).getText().contains("\"count\" : 2"));
        Runner.act(v, "entry_param[0].param_value=bos_org");
        Runner.act(v, "item:toolbarap:execute");
        // substring(5) skips the "plan-" prefix.
        assertEquals("plan-" + (Integer.parseInt(first.substring(5)) + 1), cacheId(v));
        Runner.act(v, "method=nosuch");
        assertThrows(IllegalStateException.class, () -> Runner.act(v, "item:toolbarap:execute"));
    }

    @Test
    void queryOpensTheCommonQueryReport() {
        // Without a cache id the query only tips. With c7 it opens the report in flex_report, and
        // cloud.app.service.method is joined into sourcetype for both the filter and initValue.
        FormView v = open("click:query");
        assertEquals(List.of("[pdm_serviceverify] tip: cacheId is empty."), Screen.take());
        Runner.act(v, "cloud=mpscmm");
        Runner.act(v, "app=msplan");
        Runner.act(v, "service=IMRPCalcRuntimeService");
        Runner.act(v, "method=startCalc");
        Runner.act(v, "cacheid=c7");
        Runner.act(v, "click:query");
        ReportShowParameter p = (ReportShowParameter) v.getShownForms().get(0);
        assertEquals("msplan_report_commonquery", p.getFormId());
        assertEquals("flex_report", p.getOpenStyle().getTargetKey());
        assertEquals("mpscmm.msplan.IMRPCalcRuntimeService.startCalc", p.getQueryParam().getFilter().getString("sourcetype"));
        assertEquals(Map.of("cacheid", "c7", "sourcetype", "mpscmm.msplan.IMRPCalcRuntimeService.startCalc"),
            p.getCustomParam("initValue"));
    }

    @Test
    void queryStructureShowsTheCachedFields() {
        FormView v = execute();
        Runner.act(v, "click:query_structure");
        assertEquals(true, Screen.take().contains("[pdm_serviceverify] tip: cacheId is empty."));
        Runner.act(v, "cacheid_structure=" + cacheId(v));
        Runner.act(v, "click:query_structure");
        String text = ((CodeEdit) v.getControl("codeeditap_structure")).getText();
        // The structure text starts with a JSON array of the selected fields on its own line,
        // ended by CRLF.
        assertEquals("[ \"number\", \"name\" ]", text.substring(0, text.indexOf("\r\n")));
        assertEquals(true, text.contains("\"alias\" : \"name\""));
    }
}
