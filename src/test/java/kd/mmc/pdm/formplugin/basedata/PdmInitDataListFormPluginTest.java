/*
 * Exercises the pdm_initdata list. It covers the production-org filter, getinititemdata building
 * one item per init item for the chosen org, and initdata on the selected items. It also covers
 * the checks that exactly one permitted org is chosen. Messages come from Screen, results from
 * Store, and open drains the messages of opening so each test sees only its own actions.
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

class PdmInitDataListFormPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Screen.take();
        Runner.loadData(new File("src/test/resources/basedata/initdata.json"));
    }

    private static FormView open(String org) {
        FormView list = Runner.open("pdm_initdata", List.of("list", "org:" + org));
        // Drains the filter messages produced by opening.
        Screen.take();
        return list;
    }

    @Test
    void theOrgFilterOffersTheProductionOrgs() {
        Runner.open("pdm_initdata", List.of("list", "org:3"));
        // Opening under org 3 still offers orgs 1 and 2, with 1 as default, and the F7 lookup on
        // the filter is limited to ids 1 and 2.
        assertEquals(List.of("[pdm_initdata] filter org.id items [1 Plant 1, 2 Plant 2] default [1]"), Screen.take());
        FormView list = open("2");
        Runner.act(list, "f7:org.id");
        assertEquals(List.of("[pdm_initdata] filter lookup org.id filters [id in (1,2)]"), Screen.take());
    }

    @Test
    void getinititemdataBuildsTheItemsOfTheOrg() {
        FormView list = open("2");
        Runner.act(list, "op:getinititemdata");
        List<DynamicObject> items = Store.all("pdm_initdata");
        // Org 2 gets five items, all with org_id 2 and initstatus A.
        assertEquals(5, items.size());
        assertTrue(items.stream().allMatch(o -> o.getLong("org_id") == 2 && "A".equals(o.getString("initstatus"))));
    }

    @Test
    void initdataAsksForLeftOutItemsAndReportsFailures() {
        FormView list = open("1");
        Runner.act(list, "op:getinititemdata");
        Runner.act(list, "select:list:0,1");
        Runner.act(list, "op:initdata");
        // Only two of the five items are selected, so a YesNo confirm lists the other three (130,
        // 150, 180) before anything runs.
        assertEquals(List.of("[pdm_initdata] confirm initdata (YesNo): 以下初始化项目未选择：130 完工、150 工废、180 料废\r\n您确定要继续执行初始化操作吗？"),
            Screen.take());
        // After Yes, the run reports that some items failed. The first item ends in status C and
        // the second in B, and the store holds 4 procedures.
        Runner.act(list, "confirm:initdata:Yes");
        assertEquals(List.of("[pdm_initdata] tip: 初始化存在失败，请在初始化结果中查看。"), Screen.take());
        List<DynamicObject> items = Store.all("pdm_initdata");
        assertEquals("C", items.get(0).getString("initstatus"));
        assertEquals("B", items.get(1).getString("initstatus"));
        assertEquals(4, Store.all("pdm_internalprocedure").size());
    }

    @Test
    void initdataWithAllItemsRunsAtOnce() {
        FormView list = open("2");
        Runner.act(list, "op:getinititemdata");
        Runner.act(list, "select:list:0,1,2,3,4");
        Runner.act(list, "op:initdata");
        // With all five items selected there is no confirm, and the store ends with 8 procedures.
        assertEquals(List.of("[pdm_initdata] success: 初始化成功。"), Screen.take());
        assertEquals(8, Store.all("pdm_internalprocedure").size());
    }

    @Test
    void theOperationsNeedOnePermittedOrg() {
        FormView list = open("1");
        // Two orgs in the filter make getinititemdata ask for one production org. Org 9 fails the
        // permission check, so no item is ever stored.
        Runner.act(list, "filter:org.id:1,2");
        Runner.act(list, "op:getinititemdata");
        Runner.act(list, "filter:org.id:9");
        Runner.act(list, "op:initdata");
        assertEquals(List.of("[pdm_initdata] filter org.id = [1, 2]", "[pdm_initdata] tip: 请选择生产组织。",
            "[pdm_initdata] filter org.id = [9]", "[pdm_initdata] tip: 您没有本生产组织初始化数据的权限。"), Screen.take());
        assertEquals(0, Store.all("pdm_initdata").size());
    }
}
