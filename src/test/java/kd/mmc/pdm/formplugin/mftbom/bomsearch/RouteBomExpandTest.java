/*
 * Tests the BOM and route expansion report and the service behind it, using a routing fixture. The
 * report tests drive the filter form and render each row as level and BOM id, followed by "op
 * route/operation" for a route operation or "material×quantity route id" for a component. Other
 * tests check filter defaults, lookups and clearing, and which columns can be sorted and filtered.
 * The rest call the bomExpandByRoute service with JSON parameters, whose result rows come back
 * through a distributed cache key.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

/**
 * BOM + route expansion (pdm_routebomexpand): A (routes RT-A main: 010, 020; RT-A2 of version 501)
 * → B (route RT-B: 010, 020) → D; A → C (no BOM, no route).
 */
class RouteBomExpandTest {

    private FormView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Runner.loadData(new File("src/test/resources/mftbom/routebomexpand.json"));
        view = Runner.open("pdm_routebomexpand", List.of("org:100"));
        Screen.take();
    }

    /**
     * A row with an operation number is a route operation, and any other row is a component with
     * its quantity printed without trailing zeros.
     */
    private List<String> search(String... actions) {
        for (String a : actions) {
            Runner.act(view, a);
        }
        Runner.act(view, "search");
        List<String> out = new ArrayList<>();
        for (DynamicObject r : view.getReport().getRows()) {
            out.add(r.get("level") + " " + r.get("bomid") + " " + (r.get("operationno") != null
                ? "op " + r.get("routeid") + "/" + r.get("operationno")
                : r.get("entrymaterialId") + "×" + r.getBigDecimal("commonused").stripTrailingZeros().toPlainString() + " route " + r.get("routeid")));
        }
        return out;
    }

    @Test
    void listsEachLevelsRouteOperationsBeforeItsComponents() {
        // Without a demand count the search returns no rows and shows the tip instead.
        assertEquals(List.of(), search("searchdate=2024-06-01", "materialno=1001"));
        assertTrue(Screen.take().contains("[pdm_routebomexpand] tip: 请填写需求数量。"));
        // BOM 2001 lists the two operations of route 4001, then component 1002 at 2×2=4. Before
        // the next sibling 1003, it lists 1002's own route operations at level 2 and then 1004 at
        // 4×3=12.
        assertEquals(List.of("1 2001 op 4001/010", "1 2001 op 4001/020", "1 2001 1002×4 route 4001",
            "--2 2002 op 4002/010", "--2 2002 op 4002/020", "--2 2002 1004×12 route 4002", "1 2001 1003×2 route 4001"),
            search("demandcount=2"));
        // the route version picks the top material's other route
        assertEquals(List.of("1 2001 op 4003/010", "1 2001 1002×2 route 4003"),
            search("demandcount=1", "routeversion=501").subList(0, 2));
    }

    @Test
    void filterPanelDefaultsLookupsAndClearing() {
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals(1637711947497568256L, ((DynamicObject) view.getModel().getValue("bomexpandconfig")).getLong("id"));
        for (String a : new String[] {"materialno=1001", "bomversion=501", "routeversion=501", "f7:routeversion",
                "materialno=1002"}) {
            Runner.act(view, a);
        }
        // The routeversion lookup was opened while the material was still 1001; changing the
        // material then cleared both versions and refilled the unit with 10.
        assertTrue(Screen.take().contains("[pdm_routebomexpand] lookup routeversion of bd_bomversion_new filters [material = 1001]"));
        assertNull(view.getModel().getValue("bomversion"));
        assertNull(view.getModel().getValue("routeversion"));
        assertEquals(10L, ((DynamicObject) view.getModel().getValue("matunit")).getLong("id"));
        Runner.act(view, "org=");
        assertEquals("请填写使用组织。", assertThrows(KDBizException.class, () -> Runner.act(view, "f7:materialno")).getMessage());
        // After the plugin sets up the columns, routeid is sortable and filterable while number is
        // not sortable.
        List<SortAndFilterEvent> columns = List.of(new SortAndFilterEvent("routeid"), new SortAndFilterEvent("number"));
        new RouteBomExpandEditPlugin().setSortAndFilter(columns);
        assertTrue(columns.get(0).isSort() && columns.get(0).isFilter() && !columns.get(1).isSort());
    }

    private static JSONObject expand(String params) {
        // The service takes a JSON array string of parameter objects and answers with a JSON
        // array, of which the first object is returned.
        String reply = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BomSearchService",
            "bomExpandByRoute", "[" + params + "]");
        return JSON.parseArray(reply).getJSONObject(0);
    }

    @Test
    void serviceTakesTheMaterialOfBomOrRouteAndReportsFailures() {
        String common = "\"org\":100,\"expandConfig\":1637711947497568256,\"num\":1,\"searchDate\":\"2024-06-01\"";
        // Only routeId 4002 is passed, so the service must take the material from the route.
        JSONObject ok = expand("{" + common + ",\"routeId\":4002}");
        assertEquals("true", ok.getString("success"));
        // success comes back as the string "true". The rows are not in the reply but in the
        // distributed cache "mmc-fmm-bomsearch", under the reply's dataKey.
        String rows = (String) kd.bos.cache.CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("mmc-fmm-bomsearch").get(ok.getString("dataKey"));
        // route RT-B is of material B: its two operations, then D
        assertEquals(Arrays.asList("010", "020", null), JSON.parseArray(rows).stream()
            .map(r -> ((JSONObject) r).getString("operationno")).toList());
        // The third row, after the two operations, is component 1004.
        assertEquals(1004L, JSON.parseArray(rows).getJSONObject(2).getLongValue("entrymaterialId"));
        // An unknown BOM id 9 and a num of 0 each come back as a msg instead of rows.
        assertEquals("所选BOM不存在。", expand("{" + common + ",\"bomId\":9}").getString("msg"));
        assertEquals("需求数量必须大于0。", expand("{\"org\":100,\"expandConfig\":1,\"searchDate\":\"2024-06-01\",\"num\":0,"
            + "\"materialid\":1001}").getString("msg"));
        // Called directly with an empty array, the implementation still answers with an array
        // whose first object has success "false".
        assertEquals("false", JSON.parseArray(new kd.mmc.pdm.mservice.BomSearchServiceImpl().bomExpandByRoute("[]"))
            .getJSONObject(0).getString("success"));
    }
}
