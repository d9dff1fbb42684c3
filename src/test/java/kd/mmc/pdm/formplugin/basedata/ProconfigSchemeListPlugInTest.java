/*
 * Selects the first scheme in the list under org 7 and runs varmatconfig, loading the example data
 * from the main resources. It checks the form that opens: pdm_productconfig_varmat in a new main
 * tab. Its custom params must be org "7", source "varmat", material "0" and simula false.
 */
package kd.mmc.pdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class ProconfigSchemeListPlugInTest {

    @Test
    void varmatconfigOpensTheVariantConfiguratorForTheCurrentOrg() throws IOException {
        Store.clear();
        Runner.loadData(new File("src/main/resources/examples/ecoplatform.json"));
        FormView list = Runner.open("pdm_proconfigscheme", List.of("list", "org:7"));
        Runner.act(list, "select:list:0");
        Runner.act(list, "op:varmatconfig");
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("pdm_productconfig_varmat", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals("7", shown.getCustomParam("org"));
        assertEquals("varmat", shown.getCustomParam("source"));
        assertEquals("0", shown.getCustomParam("material"));
        assertEquals(Boolean.FALSE, shown.getCustomParam("simula"));
    }
}
