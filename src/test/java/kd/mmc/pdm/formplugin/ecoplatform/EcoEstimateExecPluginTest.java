/*
 * Drives the ECO estimate execution form through the test runner, using data loaded from a JSON
 * fixture. One test checks that the form defaults its org and scheme, and that a run writes a
 * calculation log, opens the log form and lets go of the scheme's release mutex. The other checks
 * that a mutex already held on the scheme blocks the run with an error. Each test starts with a
 * cleared Store and an emptied Screen, so Store.all and Screen.take see only what that test
 * produced.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

class EcoEstimateExecPluginTest {

    @BeforeEach
    void load() throws Exception {
        // The Store is cleared before the fixture loads, so records left by an earlier test cannot
        // mix with the fixture's records.
        Store.clear();
        Runner.loadData(new File("src/test/resources/ecoplatform/estimate.json"));
        // Taking the screen here throws away any messages written during setup, so the first take
        // inside a test starts empty.
        Screen.take();
    }

    @Test
    void defaultsSchemeAndTheRunButtonRunsTheEstimate() throws Exception {
        FormView v = Runner.open("pdm_ecoestimate_exec", List.of("org:1"));
        assertEquals(1L, ((DynamicObject) v.getModel().getValue("scheduling_org")).getPkValue());
        assertEquals(102L, ((DynamicObject) v.getModel().getValue("scheduling_scheme")).getPkValue());
        // Switching to org 2 clears the scheme, so the test sets scheme 102 again before pressing
        // the run button.
        Runner.act(v, "scheduling_org=2");
        assertNull(v.getModel().getValue("scheduling_scheme"));
        Runner.act(v, "scheduling_scheme=102");
        Runner.act(v, "click:btncalc");
        assertTrue(v.isClosed());
        DynamicObject log = Store.all("mrp_caculate_log").get(0);
        assertEquals("ECO", log.getString("runtype"));
        assertEquals("EST-A", log.getString("programnumber"));
        assertEquals("C", log.getString("calculatestatus"));
        assertTrue(Screen.take().contains("[pdm_ecoestimate_exec] shows form pdm_ecocal_log (MainNewTabPage, pk "
            + log.getPkValue() + ") params {forward=eco, id=" + log.getPkValue() + "}"));
        // Polls at most 50 times, 20 ms apart, which is about one second in all. The mutex on
        // scheme 102 may still be held just after the form closes, and the loop stops as soon as
        // the mutex is free.
        for (int i = 0; i < 50 && MutexHelper.isLocked("pdm_planprogram_eco", "releasemutex", "102"); i++) {
            Thread.sleep(20);
        }
        assertFalse(MutexHelper.isLocked("pdm_planprogram_eco", "releasemutex", "102"));
    }

    @Test
    void busySchemeGivesAnError() {
        FormView v = Runner.open("pdm_ecoestimate_exec", List.of("org:1"));
        // Takes the same mutex (form, group and id) that the exec operation needs, so that
        // operation finds the scheme busy. The finally block releases the mutex even if act
        // throws, so later tests are not blocked.
        assertTrue(MutexHelper.require("pdm_planprogram_eco", "102", "releasemutex", true, new StringBuilder()));
        try {
            Runner.act(v, "op:exec");
        } finally {
            MutexHelper.release("pdm_planprogram_eco", "releasemutex", "102");
        }
        // Because the mutex was held, the form stays open, no log record is written and the first
        // screen message is an error line.
        assertFalse(v.isClosed());
        assertTrue(Store.all("mrp_caculate_log").isEmpty());
        assertTrue(Screen.take().get(0).startsWith("[pdm_ecoestimate_exec] error: "));
    }
}
