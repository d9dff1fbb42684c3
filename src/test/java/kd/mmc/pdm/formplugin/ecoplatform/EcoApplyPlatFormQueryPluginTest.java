/*
 * Tests the pdm_eco_applyplatform grid, which lists pdm_ecnapply bills one line per entry row,
 * with paging, filters, row edits and list operations that write back to Store. open logs in with
 * org 1 and then replays actions. billnos reads the grid's bill numbers in row order, and status
 * reads a stored bill's billstatus. In the loaded data bills 1001, 1002 and 1003 start in status
 * A, B and C. Submit, audit and their reversals move bills between these codes, and push is
 * expected to succeed for the C bill and fail for the B bill.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

class EcoApplyPlatFormQueryPluginTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Screen.take();
        Runner.loadData(new File("src/test/resources/ecoplatform/applyplatform.json"));
    }

    private static FormView open(String... actions) {
        // Every view here opens with org 1, and actions run after the grid has loaded.
        FormView v = Runner.open("pdm_eco_applyplatform", List.of("org:1"));
        for (String a : actions) {
            Runner.act(v, a);
        }
        return v;
    }

    private static List<String> billnos(FormView v) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : v.getModel().getEntryEntity("entryentitys")) {
            out.add(r.getString("billno"));
        }
        return out;
    }

    private static String status(long billId) {
        return Store.get("pdm_ecnapply", billId).getString("billstatus");
    }

    @Test
    void opensWithLoginOrgAndFillsTheGrid() {
        FormView v = open();
        assertEquals(1L, ((DynamicObject) v.getModel().getValue("applyorg_filter")).getPkValue());
        // ECA-001 appears twice because bill 1001 has two entry rows; the second line's entry id
        // is 2002, and count_cache holds the line total 4.
        assertEquals(List.of("ECA-001", "ECA-001", "ECA-002", "ECA-003"), billnos(v));
        assertEquals(2002L, v.getModel().getValue("entryid", 1));
        assertEquals("4", v.getPageCache().get("count_cache"));
    }

    @Test
    void loginOrgWithoutPermissionTakesTheFirstPermittedOrg() {
        // Logging in with org 2 still leaves org 1 in the filter.
        FormView v = Runner.open("pdm_eco_applyplatform", List.of("org:2"));
        assertEquals(1L, ((DynamicObject) v.getModel().getValue("applyorg_filter")).getPkValue());
    }

    @Test
    void pagingButtonsMoveThroughThePages() {
        // Page size 3 over four lines gives pages of 3 and 1. back moves to page 2 and a further
        // back stays on 2. head then front end on page 1, and atlast returns to the one-line page
        // 2.
        FormView v = open("pagesize=3");
        assertEquals(List.of("ECA-001", "ECA-001", "ECA-002"), billnos(v));
        Runner.act(v, "click:back");
        assertEquals(List.of("ECA-003"), billnos(v));
        Runner.act(v, "click:back");
        assertEquals(2, v.getModel().getValue("pageindex"));
        Runner.act(v, "click:head");
        Runner.act(v, "click:front");
        assertEquals(1, v.getModel().getValue("pageindex"));
        Runner.act(v, "click:atlast");
        assertEquals(List.of("ECA-003"), billnos(v));
    }

    @Test
    void pageEdges() {
        // Page index 9 with size 2 is brought down to the last page, 2.
        FormView v = open("pagesize=2", "pageindex=9");
        assertEquals(2, v.getModel().getValue("pageindex"));
        assertEquals(List.of("ECA-002", "ECA-003"), billnos(v));
        Runner.act(v, "click:head");
        // With count_cache removed, back and atlast leave the index at 1.
        v.getPageCache().remove("count_cache");
        Runner.act(v, "click:back");
        Runner.act(v, "click:atlast");
        assertEquals(1, v.getModel().getValue("pageindex"));
        // Org 9 yields one line, ECA-004, and atlast stays on page 1.
        Runner.act(v, "applyorg_filter=9");
        Runner.act(v, "search");
        assertEquals(List.of("ECA-004"), billnos(v));
        Runner.act(v, "click:atlast");
        assertEquals(1, v.getModel().getValue("pageindex"));
    }

    @Test
    void filterFieldsSwitchColumnsAndDates() {
        // A change-type filter of ",B," hides the BOM column and shows the route column, and
        // createtimeselect D fills a start date. The default range matches nothing, while
        // 2026-12-13 to 2026-12-14 matches ECA-003.
        FormView v = open("changetype_filter=,B,", "createtimeselect=D");
        assertEquals(Boolean.FALSE, v.getVisibleStates().get("pentrybomid"));
        assertEquals(Boolean.TRUE, v.getVisibleStates().get("pentryroute"));
        assertTrue(v.getModel().getValue("createtime_filter_startdate") instanceof Date);
        Runner.act(v, "search");
        assertEquals(List.of(), billnos(v));
        Runner.act(v, "createtime_filter_startdate=2026-12-13");
        Runner.act(v, "createtime_filter_enddate=2026-12-14");
        Runner.act(v, "search");
        assertEquals(List.of("ECA-003"), billnos(v));
    }

    @Test
    void rowEditsCarryDefaultsAndLookupsAreFiltered() {
        // Applicant 12 on row 0 fills department 3, and BOM 52 on row 3 fills type 21 and material
        // 32. The dept filter lists ids 2,3,3,2 as produced, and the BOM filter adds material 32.
        FormView v = open("entryentitys[0].applyuser=12", "select:entryentitys:3", "entryentitys[3].pentrybomid=52",
            "f7:applydept", "f7:pentrybomid");
        assertEquals(3L, ((DynamicObject) v.getModel().getValue("applydept", 0)).getPkValue());
        assertEquals(21L, ((DynamicObject) v.getModel().getValue("pentrybomtype", 3)).getPkValue());
        assertEquals(32L, ((DynamicObject) v.getModel().getValue("pentrymaterialid", 3)).getPkValue());
        assertEquals(List.of("[pdm_eco_applyplatform] lookup applydept of bos_org filters [id in (2,3,3,2)]",
            "[pdm_eco_applyplatform] lookup pentrybomid of pdm_mftbom filters [createorg = 1, materialid = 32, "
                + "type = 21, type.isecnupdate = true]"), Screen.take());
        // The applicant lookup is single-select.
        assertFalse(v.f7("applyuser", 0).isMultiSelect());
        // Material 31 on row 3 sets pentrymaterial 41 and clears that row's BOM and route, while
        // type 22 on row 0 clears row 0's BOM.
        Runner.act(v, "entryentitys[3].pentrymaterialid=31");
        assertEquals(41L, ((DynamicObject) v.getModel().getValue("pentrymaterial", 3)).getPkValue());
        assertNull(v.getModel().getValue("pentrybomid", 3));
        assertNull(v.getModel().getValue("pentryroute", 3));
        Runner.act(v, "entryentitys[0].pentrybomtype=22");
        assertNull(v.getModel().getValue("pentrybomid", 0));
    }

    @Test
    void multiPickOfBomsWithoutBatchFillKeepsTheRowsBelow() {
        // Without batch fill a multi-pick sets only the checked row: the grid keeps the same four
        // lines and row 3 holds 52, the first id picked.
        FormView v = open("select:entryentitys:0", "pick:pentrybomid:51,53", "select:entryentitys:3", "pick:pentrybomid:52,53");
        assertEquals(List.of("ECA-001", "ECA-001", "ECA-002", "ECA-003"), billnos(v));
        assertEquals(52L, ((DynamicObject) v.getModel().getValue("pentrybomid", 3)).getPkValue());
    }

    @Test
    void rowLookupsTakeTheLookupsRowNotTheCheckedOne() {
        // Row 0 is checked, yet the lookups opened on rows 1 and 3 filter by material 32 from
        // those rows.
        FormView v = open("select:entryentitys:0");
        v.f7("pentrybomid", 1);
        v.f7("pentryroute", 3);
        assertEquals(List.of("[pdm_eco_applyplatform] lookup pentrybomid of pdm_mftbom filters [createorg = 1, materialid = 32, "
                + "type = 21, type.isecnupdate = true]",
            "[pdm_eco_applyplatform] lookup pentryroute of pdm_route filters [processtype = 'A', material = 32, createorg = 1]"),
            Screen.take());
    }

    @Test
    void addOpensTheBillWithTheOrgAndRefreshesWhenItCloses() {
        // The bill is opened with custom param org 1. When its close callback returns, the grid
        // reloads, and bill 1002 (ECA-002), deleted meanwhile, is gone.
        FormView v = open("op:addecoapply");
        assertEquals(1L, v.getShownForms().get(0).getCustomParams().get("org"));
        Store.delete("pdm_ecnapply", 1002L);
        Runner.act(v, "return:addecoapplyclosecallback:{}");
        assertEquals(List.of("ECA-001", "ECA-001", "ECA-003"), billnos(v));
    }

    @Test
    void saveWritesTheSelectedRowsBack() {
        FormView v = open("entryentitys[1].pentryremark=new", "entryentitys[1].applyuser=12",
            "select:entryentitys:1", "op:saveecoapply");
        DynamicObject bill = Store.get("pdm_ecnapply", 1001L);
        assertEquals(12L, bill.getLong("applyuser_id"));
        assertEquals("first", bill.getDynamicObjectCollection("pentryentity").get(0).getString("pentryremark"));
        assertEquals("new", bill.getDynamicObjectCollection("pentryentity").get(1).getString("pentryremark"));
        assertTrue(Screen.take().contains("[pdm_eco_applyplatform] success: 保存成功。"));
        assertEquals("new", v.getModel().getValue("pentryremark", 1));
    }

    @Test
    void statusRulesListEveryWrongRowAndCancel() {
        // With rows 0, 2 and 3 checked, each operation names every failing row in one tip with
        // 1-based row numbers. Submit rejects the bills not in A, audit those not in B and unaudit
        // those not in C, and all three statuses stay unchanged.
        FormView v = open("select:entryentitys:0,2,3", "op:submitecoapply");
        assertEquals(List.of("[pdm_eco_applyplatform] tip: 第“3”行单据“ECA-002”不是暂存状态。第“4”行单据“ECA-003”不是暂存状态。"),
            Screen.take());
        Runner.act(v, "op:auditecoapply");
        Runner.act(v, "op:unauditecoapply");
        assertEquals(List.of("[pdm_eco_applyplatform] tip: 第“1”行单据“ECA-001”不是提交状态。第“4”行单据“ECA-003”不是提交状态。",
            "[pdm_eco_applyplatform] tip: 第“1”行单据“ECA-001”不是审核状态。第“3”行单据“ECA-002”不是审核状态。"), Screen.take());
        assertEquals("A", status(1001L));
        assertEquals("B", status(1002L));
        assertEquals("C", status(1003L));
    }

    @Test
    void submitSavesAndSubmits() {
        open("entryentitys[0].pentryremark=sent", "select:entryentitys:0,1", "op:submitecoapply");
        assertEquals("B", status(1001L));
        assertEquals("sent", Store.get("pdm_ecnapply", 1001L).getDynamicObjectCollection("pentryentity")
            .get(0).getString("pentryremark"));
        assertTrue(Screen.take().contains("[pdm_eco_applyplatform] success: 提交成功。"));
    }

    @Test
    void unsubmitAuditAndUnauditMoveTheStatus() {
        // Audit moves 1002 from B to C, unaudit moves 1003 from C to A, and unsubmit on 1001,
        // still in A, gives a tip instead.
        FormView v = open("select:entryentitys:2", "op:auditecoapply", "select:entryentitys:3", "op:unauditecoapply");
        assertEquals("C", status(1002L));
        assertEquals("A", status(1003L));
        Runner.act(v, "select:entryentitys:0");
        Runner.act(v, "op:unsubmitecoapply");
        assertEquals("A", status(1001L));
        assertTrue(Screen.take().containsAll(List.of("[pdm_eco_applyplatform] success: 审核成功。",
            "[pdm_eco_applyplatform] success: 反审核成功。", "[pdm_eco_applyplatform] tip: 第“1”行单据“ECA-001”不是提交状态。")));
    }

    @Test
    void deleteOnlyAfterOk() {
        // Cancel on deleteData keeps bill 1001. OK deletes it, and both of its lines leave the
        // grid.
        FormView v = open("select:entryentitys:0", "op:deleteecoapply", "confirm:deleteData:Cancel");
        assertTrue(Store.exists("pdm_ecnapply", 1001L));
        Runner.act(v, "op:deleteecoapply");
        Runner.act(v, "confirm:deleteData:OK");
        assertFalse(Store.exists("pdm_ecnapply", 1001L));
        assertEquals(List.of("ECA-002", "ECA-003"), billnos(v));
    }

    @Test
    void pushCreatesTheChangeBillFromAnAuditedApplication() {
        // Pushing C bill 1003 stores a pdm_bom_eco with srcbillno ECA-003 and route 61, while
        // pushing bill 1002 in B yields one error line.
        FormView v = open("select:entryentitys:3", "op:pushandsave");
        DynamicObject eco = Store.all("pdm_bom_eco").get(0);
        assertEquals("ECA-003", eco.getString("srcbillno"));
        assertEquals(61L, eco.getDynamicObjectCollection("pentry").get(0).getLong("pentryroute_id"));
        assertTrue(Screen.take().contains("[pdm_eco_applyplatform] success: 下推成功。"));
        Runner.act(v, "select:entryentitys:2");
        Runner.act(v, "op:pushandsave");
        assertEquals(List.of("[pdm_eco_applyplatform] error: record 1002: status B cannot be pushed"), Screen.take());
    }

    @Test
    void billnoLinkOpensTheBillInTheRightStatus() {
        // Row 3 (bill 1003, in C) opens in VIEW, and row 0 (bill 1001, in A) opens in EDIT with pk
        // 1001. After 1002 is deleted, its link shows a tip instead.
        FormView v = open("link:billno:3", "link:billno:0");
        assertEquals(OperationStatus.VIEW, ((BillShowParameter) v.getShownForms().get(0)).getStatus());
        assertEquals(OperationStatus.EDIT, ((BillShowParameter) v.getShownForms().get(1)).getStatus());
        assertEquals(1001L, ((BillShowParameter) v.getShownForms().get(1)).getPkId());
        Store.delete("pdm_ecnapply", 1002L);
        Screen.take();
        Runner.act(v, "link:billno:2");
        assertEquals(List.of("[pdm_eco_applyplatform] tip: 工程变更申请已不存在,请刷新重试。"), Screen.take());
    }

    @Test
    void closingTheReportClosesThePlatform() {
        // Closing the view whose parent is the platform form also leaves the platform closed.
        FormView platform = Runner.open("pdm_eco_platform", List.of("org:1"));
        FormView.views().values().stream().filter(f -> f.getParentView() == platform).findFirst().get().close();
        assertTrue(platform.isClosed());
    }
}
