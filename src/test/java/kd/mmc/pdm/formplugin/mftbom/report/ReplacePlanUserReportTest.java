/*
 * Exercises the replacement plan report mpdm_replaceplanreport and its
 * ReplacePlanUserReportFormPlugin against the replaceplan.json fixture. Opening the report for an
 * org searches at once, and the tests read report rows, captured Screen messages, the forms shown
 * and records in Store. They cover the row layout with merged and blanked cells, per-page merge
 * state in packageData, opener parameters and filters, and the org default and its failure. They
 * also cover bill operations on selected plans, the background add and update of BOM entries with
 * its log and mutex, and the toolbar buttons, hyperlink and lookup that open other forms.
 */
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

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.MutexHelper;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;
import kd.bos.threads.ThreadPools;

class ReplacePlanUserReportTest {

    private static final String REPORT = "mpdm_replaceplanreport";

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        // Drains messages left over from a previous test before the fixture is loaded.
        Screen.take();
        Runner.loadData(new File("src/test/resources/mftbom/replaceplan.json"));
    }

    private static List<DynamicObject> rows(FormView v) {
        return v.getReport().getRows();
    }

    /**
     * Joins one field over all rows with commas, printing null as the word null, so a whole column
     * is checked in one assert.
     */
    private static String cells(FormView v, String field) {
        return rows(v).stream().map(r -> String.valueOf(r.get(field))).collect(Collectors.joining(","));
    }

    @Test
    void reportGivesOneRowPerPlanMainAndNewSubstituteWithMergedCells() {
        FormView v = Runner.open(REPORT, List.of("org:100"));
        // Plan 1001 gives four rows (three for MAT-A, one for MAT-B) and plan 1002 one row, as the
        // material numbers below show.
        assertEquals("1001,1001,1001,1001,1002", cells(v, "id"));
        assertEquals("MAT-A,MAT-A,MAT-A,MAT-B,MAT-F", cells(v, "maternumber"));
        // the second main material repeats the plan's substitutes: their cells are blanked
        assertEquals("SUB-C,SUB-D,SUB-E,null,SUB-C", cells(v, "repmaternumber"));
        // The blanked row also gets -1 as its substitute entry id.
        assertEquals(-1L, rows(v).get(3).get("repmaterentryid"));
        // only RP-002 is used by a BOM entry
        assertEquals("0,0,0,0,1", cells(v, "bomuser"));
        List<String> screen = Screen.take();
        // Plan-level columns merge over rows 0-3 of plan 1001, while main-material columns merge
        // only over rows 0-2 of MAT-A; three messages appear in all.
        assertTrue(screen.contains("[mpdm_replaceplanreport] merged rows 0-3: id,createorg,number,name,replacemethod,"
            + "replacestra,byratio,status,enable,bomuser"), screen.toString());
        assertTrue(screen.stream().anyMatch(l -> l.startsWith("[mpdm_replaceplanreport] merged rows 0-2: mainmaterentryid,")));
        assertEquals(3, screen.size());
    }

    @Test
    void twoPagesPackagedAtOnceKeepTheirOwnPreviousRow() {
        FormView a = Runner.open(REPORT, List.of("org:100"));
        FormView b = Runner.open(REPORT, List.of("org:100"));
        // Calls packageData directly from two views in the order a, b, a, to check that each
        // plugin keeps its own previous row instead of sharing it between pages.
        ReportColumn id = new ReportColumn();
        id.setFieldKey("id");
        List<String> keys = new java.util.ArrayList<>();
        for (Object[] cell : new Object[][] {{a, "1001"}, {b, "1002"}, {a, "1001"}}) {
            // Cleared before each call, so after the loop keys holds only what the final call on
            // page a added.
            keys.clear();
            ((ReplacePlanUserReportFormPlugin) ((FormView) cell[0]).getPlugins().get(0))
                .packageData(new PackageDataEvent(id, null, cell[1], keys));
        }
        // page a's second row of plan 1001 still merges with its first
        assertEquals(List.of(), keys);
    }

    @Test
    void openerParametersFillTheFilterAndSearch() {
        // No org action: the org and plan ids come from the opener's bizOrgId and pkIds
        // parameters, and the search they trigger returns only plan 1002.
        FormView v = Runner.open(REPORT, List.of("param:bizOrgId=100", "param:pkIds=\"[1002]\""));
        assertEquals(100L, ((DynamicObject) v.getModel().getValue("orgf")).getLong("id"));
        assertEquals("1002", cells(v, "id"));
    }

    @Test
    void filtersByMaterialNumberWordsAndReplaceMethod() {
        FormView v = Runner.open(REPORT, List.of("org:100"));
        // The material filter takes a list of ids; 26 selects plan 1002 alone.
        Runner.act(v, "materielinfof=[26]");
        Runner.act(v, "search");
        assertEquals("1002", cells(v, "id"));
        Runner.act(v, "materielinfof=");
        // Several numbers separated by spaces are accepted; RP-9 matches no plan and RP-001 brings
        // back the four rows of plan 1001.
        Runner.act(v, "replacenumberf=RP-9  RP-001");
        Runner.act(v, "search");
        assertEquals("1001,1001,1001,1001", cells(v, "id"));
        // Each filter is blanked before the next one is tried, so those searches don't combine
        // filters.
        Runner.act(v, "replacenumberf=");
        Runner.act(v, "replacemethodf=B");
        Runner.act(v, "search");
        assertEquals("1002", cells(v, "id"));
        // Here two filters combine: method C together with strategy B matches only plan 1001.
        Runner.act(v, "replacemethodf=C");
        Runner.act(v, "replacestraf=B");
        Runner.act(v, "search");
        assertEquals("1001,1001,1001,1001", cells(v, "id"));
    }

    @Test
    void anOrgWithoutProductionGivesThePermittedOneAndNoOrgStopsTheSearch() {
        // Opening with org 200 leaves org 100 in the org filter.
        FormView hq = Runner.open(REPORT, List.of("org:200"));
        assertEquals(100L, ((DynamicObject) hq.getModel().getValue("orgf")).getLong("id"));
        Screen.take();
        // Org 0 means no org: the error is shown, no search runs and the report stays empty.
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
        // Row 4 is the single row of plan 1002; the submit and audit that follow succeed and set
        // its status to C.
        Runner.act(v, "select:reportlistap:4");
        Runner.act(v, "item:toolbarap:submit");
        Runner.act(v, "item:toolbarap:audit");
        assertEquals(List.of("[mpdm_replaceplanreport] success: 提交成功。", "[mpdm_replaceplanreport] success: 审核成功。"),
            Screen.take());
        assertEquals("C", Store.get("mpdm_replaceplan", 1002L).getString("status"));
        // Rows 0 and 1 both belong to plan 1001, already in status C, so the audit error names
        // that record once.
        Runner.act(v, "select:reportlistap:0,1");
        Runner.act(v, "item:toolbarap:audit");
        assertEquals(List.of("[mpdm_replaceplanreport] error: record 1001: status C does not allow audit"), Screen.take());
        // disable runs on the same selection and sets enable to 0.
        Runner.act(v, "item:toolbarap:disable");
        assertEquals("0", Store.get("mpdm_replaceplan", 1001L).getString("enable"));
        // copy opens a new plan form for org 100 in a tab without saving, so no record with key 0
        // exists.
        Runner.act(v, "item:toolbarap:copy");
        assertTrue(Screen.take().contains("[mpdm_replaceplanreport] shows form mpdm_replaceplan (MainNewTabPage) params {org=100}"));
        assertNull(Store.get("mpdm_replaceplan", 0L));
    }

    private static FormShowParameter lastShown(FormView v) {
        List<FormShowParameter> shown = v.getShownForms();
        return shown.get(shown.size() - 1);
    }

    /**
     * Looks up a BOM entry's replacement plan: ids whose hundreds part is 51 (such as 5101) are
     * read from BOM 5001 and the rest from 5002; returns 0 when the entry has no plan and -1 when
     * the id isn't found.
     */
    private static long planOf(long entryId) {
        for (DynamicObject row : Store.get("pdm_mftbom", entryId / 100 == 51 ? 5001L : 5002L).getDynamicObjectCollection("entry")) {
            if (row.getLong("id") == entryId) {
                return row.getDynamicObject("entryreplaceplan") == null ? 0L : row.getDynamicObject("entryreplaceplan").getLong("id");
            }
        }
        return -1L;
    }

    @Test
    void addbomdataAppliesThePlanToThePickedBomEntriesInTheBackground() {
        FormView v = Runner.open(REPORT, List.of("org:100"));
        // Row 1 belongs to plan 1001.
        Runner.act(v, "select:reportlistap:1");
        Runner.act(v, "item:toolbarap:addbomdata");
        ListShowParameter picker = (ListShowParameter) lastShown(v);
        assertEquals("pdm_mftbomlist_f7", picker.getFormId());
        // The picker offers only entries 5201, 5202, 5101 and 5102 and selects at the entry level.
        assertEquals("[entry.id in (5201,5202,5101,5102)]", picker.allFilters().toString());
        assertEquals("entry", picker.getSelectedEntity());
        assertEquals("批量新增替代", picker.getCaption());
        // Picking two entries of BOM 5001 starts the background job and opens its log record in
        // view mode.
        Runner.act(v, "return:addbomdata:[{\"pk\":5001,\"entry\":5101},{\"pk\":5001,\"entry\":5102}]");
        FormShowParameter log = lastShown(v);
        assertEquals("mpdm_replaceplan_log", log.getFormId());
        assertEquals(OperationStatus.VIEW, log.getStatus());
        long logId = (Long) log.getCustomParams().get("id");
        // Waits up to 30000 ms for the thread pools to go idle, because the log status and the
        // entries' plan are only final after the job ends.
        assertTrue(ThreadPools.awaitIdle(30000));
        assertEquals("C", Store.get("mpdm_replaceplan_log", logId).getString("runstatus"));
        assertEquals(1001L, planOf(5101));
        assertEquals(1001L, planOf(5102));
        // 5202 was offered but not picked, so it still has no plan.
        assertEquals(0L, planOf(5202));
        // The mutex on plan 1001 is released when the job ends.
        assertTrue(!MutexHelper.isLocked("mpdm_replaceplan", "releasemutex", "1001"));
        Runner.act(v, "search");
        // A fresh search shows bomuser 1 on every row, now that plan 1001 is used too.
        assertEquals("1,1,1,1,1", cells(v, "bomuser"));
    }

    @Test
    void eachWrongPlanSelectionGivesItsTip() {
        FormView v = Runner.open(REPORT, List.of("org:100"));
        Screen.take();
        // The four attempts each print one tip, in order: nothing selected, two plans selected
        // (rows 0 and 4), plan 1002 not audited, and no matching BOM for an update with plan 1001.
        Runner.act(v, "item:toolbarap:addbomdata");
        Runner.act(v, "select:reportlistap:0,4");
        Runner.act(v, "item:toolbarap:addbomdata");
        Runner.act(v, "select:reportlistap:4");
        Runner.act(v, "item:toolbarap:addbomdata");
        Runner.act(v, "select:reportlistap:0");
        Runner.act(v, "item:toolbarap:updatebomdata");
        assertEquals(List.of("[mpdm_replaceplanreport] tip: 请选择一行组件替代方案数据。",
            "[mpdm_replaceplanreport] tip: 只允许选择一行组件替代方案数据。",
            "[mpdm_replaceplanreport] tip: 替代方案“RP-002”不是已审核状态，不允许操作。",
            "[mpdm_replaceplanreport] tip: 替代方案“RP-001”在业务组织“Plant 1”下未找到适配的BOM数据。"), Screen.take());
        // None of these failures opens the picker.
        assertEquals(0, v.getShownForms().size());
    }

    @Test
    void eachWrongBomEntrySelectionGivesItsTip() {
        FormView v = Runner.open(REPORT, List.of("org:100"));
        Runner.act(v, "select:reportlistap:0");
        Runner.act(v, "item:toolbarap:addbomdata");
        Screen.take();
        // Four bad picks in order: a bare key with no entry, entry 5101 rejected for a component
        // mismatch, two entries of BOM 5002 where row 1 is refused as a skip-level part, and 5103,
        // which already has a plan.
        Runner.act(v, "return:addbomdata:[5001]");
        Runner.act(v, "return:addbomdata:[{\"pk\":5001,\"entry\":5101}]");
        Runner.act(v, "return:addbomdata:[{\"pk\":5002,\"entry\":5201},{\"pk\":5002,\"entry\":5202}]");
        Runner.act(v, "return:addbomdata:[{\"pk\":5001,\"entry\":5103}]");
        List<String> tips = Screen.take();
        assertEquals("[mpdm_replaceplanreport] tip: 您没有选择BOM分录数据，请在弹出的BOM选择F7界面，表格右上角的工具栏点击“显示全部”后再重试。",
            tips.get(0));
        assertTrue(tips.get(1).contains("新增替代模式下，BOM分录所选择的组件与替代方案的主物料必须完全一致"), tips.get(1));
        // Entry tips end with CRLF, so they are compared whole, including it.
        assertEquals("[mpdm_replaceplanreport] tip: BOM“BOM-002”的第“1”行分录组件“MAT-A”为跳层件，不允许进行替代操作。\r\n", tips.get(2));
        assertEquals("[mpdm_replaceplanreport] tip: BOM“BOM-001”的第“3”行分录组件“MAT-F”已存在替代方案，不允许进行批量新增替代操作。\r\n",
            tips.get(3));
        assertEquals(4, tips.size());
        // No pick got through: 5101 still has no plan and no log record was written.
        assertEquals(0L, planOf(5101));
        assertTrue(Store.all("mpdm_replaceplan_log").isEmpty());
    }

    @Test
    void updatebomdataNeedsEntriesThatAlreadyHaveThePlan() {
        FormView v = Runner.open(REPORT, List.of("org:100"));
        // Plan 1002 is submitted and audited first, since the BOM operations need an audited plan.
        Runner.act(v, "select:reportlistap:4");
        Runner.act(v, "item:toolbarap:submit");
        Runner.act(v, "item:toolbarap:audit");
        Runner.act(v, "item:toolbarap:updatebomdata");
        // For an update the picker lists only 5103, the entry that already uses plan 1002.
        assertEquals("[entry.id in (5103)]", ((ListShowParameter) lastShown(v)).allFilters().toString());
        Screen.take();
        // 5101 has no plan, so the update is refused with a tip.
        Runner.act(v, "return:updatebomdata:[{\"pk\":5001,\"entry\":5101}]");
        assertEquals(List.of("[mpdm_replaceplanreport] tip: BOM“BOM-001”的第“1”行分录组件“MAT-A”不存在替代方案，不允许进行批量更新替代操作。\r\n"),
            Screen.take());
        Runner.act(v, "return:updatebomdata:[{\"pk\":5001,\"entry\":5103}]");
        assertEquals("mpdm_replaceplan_log", lastShown(v).getFormId());
        assertTrue(ThreadPools.awaitIdle(30000));
        DynamicObject log = Store.all("mpdm_replaceplan_log").get(0);
        assertEquals("C", log.getString("runstatus"));
        // The log records the operation key, which tells add runs and update runs apart.
        assertEquals("updatebomdata", log.getString("opkey"));
        assertEquals(1002L, planOf(5103));
    }

    @Test
    void repconfigAndReplaceupdatelogOpenTheSettingsAndTheLogList() {
        FormView v = Runner.open(REPORT, List.of("org:100"));
        Screen.take();
        Runner.act(v, "item:toolbarap:repconfig");
        assertEquals(List.of("[mpdm_replaceplanreport] shows form mpdm_bomrepconfig (Modal, pk 1742916443785135104) params {view=true}"),
            Screen.take());
        Runner.act(v, "item:toolbarap:replaceupdatelog");
        ListShowParameter all = (ListShowParameter) lastShown(v);
        // With nothing selected the log list is filtered by org and sorted newest first, then by
        // plan and sequence.
        assertEquals("[org = 100]", all.allFilters().toString());
        assertEquals("createtime desc , entryentity.replaceplan,entryentity.seq", all.getListFilterParameter().getOrderBy());
        Runner.act(v, "select:reportlistap:0,1,4");
        Runner.act(v, "item:toolbarap:replaceupdatelog");
        // With a selection the filter uses the distinct plans of the selected rows: rows 0 and 1
        // give 1001 once and row 4 gives 1002.
        assertEquals("[entryentity.replaceplan in (1001,1002)]", ((ListShowParameter) lastShown(v)).allFilters().toString());
    }

    @Test
    void hyperlinkOpensOnePlanOrTheListOfTheSelectedPlans() {
        FormView v = Runner.open(REPORT, List.of("org:100"));
        // Without a selection the link opens nothing.
        Runner.act(v, "link:number:2");
        assertEquals(0, v.getShownForms().size());
        Runner.act(v, "select:reportlistap:1,2");
        // Rows 1 and 2 belong to the same plan, so the link opens that one plan in view mode.
        Runner.act(v, "link:number:2");
        FormShowParameter one = lastShown(v);
        assertEquals("mpdm_replaceplan", one.getFormId());
        assertEquals("1001", ((kd.bos.base.BaseShowParameter) one).getPkId());
        assertEquals(OperationStatus.VIEW, one.getStatus());
        Runner.act(v, "select:reportlistap:0,4");
        // With two plans selected the link opens a list filtered on both ids.
        Runner.act(v, "link:number:0");
        assertEquals("[id in (1001,1002)]", ((ListShowParameter) lastShown(v)).allFilters().toString());
    }

    @Test
    void planLookupShowsUnapprovedPlansToo() {
        FormView v = Runner.open(REPORT, List.of("org:100"));
        // The plan lookup lists plans of any status, while the org lookup keeps approved-only.
        ListShowParameter lookup = v.f7("mulreplaceplanf", -1);
        assertEquals("mpdm_replaceplan", lookup.getFormId());
        assertTrue(!lookup.isShowApproved());
        assertTrue(v.f7("orgf", -1).isShowApproved());
    }
}
