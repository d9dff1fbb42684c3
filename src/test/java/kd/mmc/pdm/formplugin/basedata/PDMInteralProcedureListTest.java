/*
 * Drives the pdm_internalprocedure list through Runner on initdata.json. The initdata operation
 * seeds preset procedures only for an org that has none, and only with the add permission in that
 * org. Disable is refused for a selection that includes a preset row. Screen.take returns the
 * messages shown since its last call, so each assertion sees only the preceding actions.
 */
package kd.mmc.pdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

class PDMInteralProcedureListTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        // Drains messages left over from earlier work so the first assertion sees only this test's
        // output.
        Screen.take();
        Runner.loadData(new File("src/test/resources/basedata/initdata.json"));
    }

    /**
     * Counts stored procedures whose createorg_id is the given org.
     */
    private static long count(long org) {
        return Store.all("pdm_internalprocedure").stream().filter(o -> o.getLong("createorg_id") == org).count();
    }

    @Test
    void initdataSeedsThePresetsOnlyForAnOrgWithoutThem() {
        FormView list = Runner.open("pdm_internalprocedure", List.of("list", "org:2"));
        Runner.act(list, "op:initdata");
        assertEquals(List.of("[pdm_internalprocedure] success: 初始化成功"), Screen.take());
        // Org 2 starts with no presets and gets five. Preset 130 is then checked for preset and
        // auto backflush set and auto startup cleared.
        assertEquals(5, count(2));
        DynamicObject done = Store.all("pdm_internalprocedure").stream().filter(o -> "130".equals(o.getString("number"))
            && o.getLong("createorg_id") == 2).findFirst().get();
        assertTrue(done.getBoolean("preset") && done.getBoolean("autobackflush") && !done.getBoolean("autostartup"));

        // Org 1 already holds its three presets, so initdata shows nothing and adds nothing.
        FormView org1 = Runner.open("pdm_internalprocedure", List.of("list", "org:1"));
        Runner.act(org1, "op:initdata");
        assertEquals(List.of(), Screen.take());
        assertEquals(3, count(1));
    }

    @Test
    void initdataNeedsTheAddPermissionInTheUseOrg() {
        // Org 9 lacks the add permission, so a tip is shown and no procedure is created.
        FormView list = Runner.open("pdm_internalprocedure", List.of("list", "org:9"));
        Runner.act(list, "op:initdata");
        assertEquals(List.of("[pdm_internalprocedure] tip: 无当前组织下内部工序新增权，请联系管理员。"), Screen.take());
        assertEquals(0, count(9));
    }

    @Test
    void presetRowsStopTheOperation() {
        FormView list = Runner.open("pdm_internalprocedure", List.of("list", "org:1"));
        // Rows 0 and 2 are selected together. Code 110 is preset, so the message blocks the whole
        // disable and record 21 stays enabled ("1"). Selecting only row 2 then disables it ("0").
        Runner.act(list, "select:list:0,2");
        Runner.act(list, "op:disable");
        assertEquals(List.of("[pdm_internalprocedure] message: 编码110为预置数据，不允许操作。"), Screen.take());
        assertEquals("1", Store.get("pdm_internalprocedure", 21L).getString("enable"));
        Runner.act(list, "select:list:2");
        Runner.act(list, "op:disable");
        assertEquals("0", Store.get("pdm_internalprocedure", 21L).getString("enable"));
    }
}
