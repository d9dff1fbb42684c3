package kd.mmc.pdm.formplugin.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.form.control.CodeEdit;
import kd.bos.report.ReportShowParameter;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

class ServiceVerifyFormPluginTest {

    /** A service of the registry that takes the parameter map. */
    public static class EchoService {
        public Map<String, Object> echo(Map<String, Object> params) {
            return new TreeMap<>(params);
        }
    }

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

    @Test
    void executeShowsTheReturnedMapAsJson() {
        DispatchServiceHelper.register("test", "tool", "EchoService", new EchoService());
        FormView v = open("item:toolbarap:execute");
        assertEquals(List.of("[pdm_serviceverify] tip: param is empty."), Screen.take());
        Runner.act(v, "cloud=test");
        Runner.act(v, "app=tool");
        Runner.act(v, "service=EchoService");
        Runner.act(v, "method=echo");
        Runner.act(v, "entry_param[0].param_key=b");
        Runner.act(v, "entry_param[0].param_value=2");
        Runner.act(v, "entry_param[1].param_key=a");
        Runner.act(v, "entry_param[1].param_value=1");
        Runner.act(v, "entry_param[2].param_key=a");
        Runner.act(v, "entry_param[2].param_value=3");
        Runner.act(v, "item:toolbarap:execute");
        assertEquals("{\n  \"a\" : \"1\",\n  \"b\" : \"2\"\n}".replace("\n", System.lineSeparator()),
            ((CodeEdit) v.getControl("codeeditap")).getText());
        Runner.act(v, "method=nosuch");
        assertThrows(IllegalStateException.class, () -> Runner.act(v, "item:toolbarap:execute"));
    }

    @Test
    void queryOpensTheCommonQueryReport() {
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
        DataSetBuilder b = Algo.create("t").createDataSetBuilder(new RowMeta(new Field[] {
            new Field("billno", String.class), new Field("qty", Long.class)}));
        Algo.putCacheDataSet("s1", b.build());
        FormView v = open("click:query_structure", "cacheid_structure=s1", "click:query_structure");
        assertEquals("[pdm_serviceverify] tip: cacheId is empty.", Screen.take().get(0));
        String text = ((CodeEdit) v.getControl("codeeditap_structure")).getText();
        assertEquals("[ \"billno\", \"qty\" ]", text.substring(0, text.indexOf("\r\n")));
        assertEquals(true, text.contains("\"alias\" : \"qty\""));
    }
}
