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
        Runner.loadData(new File("src/test/resources/eco/eco-data.json"));
    }

    private static FormView open(String... options) {
        return Runner.open("pdm_bom_eco", List.of(options));
    }

    private static FormShowParameter lastChild(FormView v) {
        List<FormShowParameter> shown = v.getShownForms();
        return shown.get(shown.size() - 1);
    }

    private static DynamicObject cached(FormView v, Object ecoId) {
        return ECNLocalCacheUtils.deSerializeFromBase64(v.getPageCache().get(String.valueOf(ecoId)), "pagecache");
    }

    @Test
    void newBillIsFilledFromTheBom() {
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
        FormView v = open("pk:901");
        FormShowParameter child = lastChild(v);
        assertEquals("pdm_ecobom", child.getFormId());
        assertEquals("entryinfo", child.getOpenStyle().getTargetKey());
        assertEquals(OperationStatus.EDIT, child.getStatus());
        assertEquals("1001", String.valueOf(((BaseShowParameter) child).getPkId()));
        assertEquals("1001", v.getPageCache().get("mmc_pdm_selectbomid"));
        assertTrue(Screen.take().contains("[pdm_bom_eco] shown: acptbi_pentry_new,acptbi_pentry_delete"));
    }
}
