/*
 * Runs the batch BOM change form pdm_batchmftbom and its progress form pdm_batchbomprogressbar on
 * batchmftbom.json. It covers direct save (update type A), the change-notice route (B), mutex
 * locks, cancelling, and the change-notice batch size. The change helper fills the form, sets
 * component 11's quantity to 5 in the given BOMs, clicks change and waits for the run. Results are
 * read from Screen messages, the page-cache counters successNumFormBar, errorNumFormBar and
 * errorMsgFormBar, and Store. BOM 203 is refused in the runs because the message says it is
 * submitted.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.MutexHelper;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

class BatchBomChangeTest {

    @BeforeEach
    void load() throws IOException {
        // Clears and reloads the data, then drains Screen, so counts and stored quantities start
        // the same in every test.
        Store.clear();
        Runner.loadData(new File("src/main/resources/examples/batchmftbom.json"));
        Screen.take();
    }

    /** Opens the batch edit form, changes C1's quantity to 5 in the BOMs and waits for the run. */
    private static FormView change(String updateType, String boms) {
        FormView v = Runner.open("pdm_batchmftbom", List.of());
        // Each string is one user action: field values, the first entry row's material and
        // quantity, the button click, and "wait" for the background run to finish.
        for (String a : new String[] {"boms=" + boms, "changeorg=100", "updatetype=" + updateType, "changetype=A",
            "modifyfields=entryqtynumerator", "entry[0].entrymaterialid=11", "entry[0].entryqtynumerator=5",
            "click:btnchange", "wait"}) {
            Runner.act(v, a);
        }
        return v;
    }

    /**
     * Reads the numerator of the given entry row's quantity from the stored BOM.
     */
    private static BigDecimal qty(String entity, Object pk, int row) {
        return Store.get(entity, pk).getDynamicObjectCollection("entry").get(row).getBigDecimal("entryqtynumerator");
    }

    @Test
    void directChangeSavesThePassedBomsAndReportsTheCounts() {
        change("A", "[201,202,203]");
        List<String> screen = Screen.take();
        // The bar's last progress step is 99%, and the final message sums the run: 2 saved and 1
        // failed, with BOM-003's reason.
        assertTrue(screen.contains("[pdm_batchbomprogressbar] progressbarap: 99% 完成"));
        assertEquals("[pdm_batchmftbom] message: 批量变更完成：成功2条，失败1条。 | BOM（BOM-003）已提交，不允许批量变更。",
            screen.get(screen.size() - 1));
        // 201 and 202 now hold 5, while 203 keeps 3 because it was refused.
        assertEquals(0, new BigDecimal(5).compareTo(qty("pdm_mftbom", 201, 0)));
        assertEquals(0, new BigDecimal(5).compareTo(qty("pdm_mftbom", 202, 0)));
        assertEquals(0, new BigDecimal(3).compareTo(qty("pdm_mftbom", 203, 0)));
        // The log keeps one entry row per passed BOM, the failed one included.
        DynamicObject log = Store.all("pdm_batchbomlog").get(0);
        assertEquals(3, log.getDynamicObjectCollection("entry").size());
        // The batchmodify lock taken for each BOM is released once the run ends.
        assertFalse(MutexHelper.isLocked("pdm_mftbom", "batchmodify", "201"));
    }

    @Test
    void lockedBomFailsThePreCheckAndMissingIdsCountAsErrors() {
        // Takes the batchmodify lock on 202 beforehand, so the run's pre-check finds it held.
        MutexHelper.require("pdm_mftbom", "202", "batchmodify", true, new StringBuilder());
        FormView v = Runner.open("pdm_batchmftbom", List.of());
        Runner.act(v, "entry[0].entrymaterialid=11");
        Runner.act(v, "entry[0].entryqtynumerator=5");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pdm_batchbomprogressbar");
        // Opens the progress form directly with its custom params; the key "modifyFileds" is
        // written exactly as the progress form reads it.
        p.setCustomParams(Map.of("bomidArr", JSON.parseArray("[201,202,999]"), "changetype", "A",
            "modifyFileds", JSON.parseArray("[\"entryqtynumerator\"]")));
        v.showForm(p);
        Runner.act(v, "wait");
        // Only 201 succeeds; the locked 202 and the unknown id 999 make 2 errors, with 202's lock
        // message first.
        assertEquals("1", v.getPageCache().get("successNumFormBar"));
        assertEquals("2", v.getPageCache().get("errorNumFormBar"));
        assertTrue(v.getPageCache().get("errorMsgFormBar").startsWith("BOM（BOM-002）正在被其他操作锁定"));
        assertEquals(0, new BigDecimal(4).compareTo(qty("pdm_mftbom", 202, 0)));
        // Releases the lock taken above so it does not outlive this test.
        MutexHelper.release("pdm_mftbom", "batchmodify", "202");
    }

    @Test
    void changeNoticeRouteCreatesOneBillForTheAuditedBoms() {
        // Route B does not touch pdm_mftbom: one pdm_bom_eco bill holds a pentry row for each of
        // 201 and 202. The new quantity 5 sits in the row's pdm_ecobom, while 201 itself keeps 2.
        FormView v = change("B", "[201,202,203]");
        assertEquals("2", v.getPageCache().get("successNumFormBar"));
        assertEquals("1", v.getPageCache().get("errorNumFormBar"));
        DynamicObject eco = Store.all("pdm_bom_eco").get(0);
        DynamicObject row = eco.getDynamicObjectCollection("pentry").get(0);
        assertEquals(2, eco.getDynamicObjectCollection("pentry").size());
        assertEquals(201L, row.getDynamicObject("pentrybom").getPkValue());
        assertEquals(0, new BigDecimal(5).compareTo(qty("pdm_ecobom", row.getLong("ecobomid"), 0)));
        assertEquals(0, new BigDecimal(2).compareTo(qty("pdm_mftbom", 201, 0)));
    }

    @Test
    void closingARunningChangeAsksFirstAndYesStopsIt() {
        // Closing the bar while a run is going asks first. Yes cancels the run, shown as "0%
        // 已取消执行。", and a second close then really closes the bar.
        FormView v = Runner.open("pdm_batchmftbom", List.of());
        Runner.act(v, "boms=[201,202]");
        Runner.act(v, "click:btnchange");
        Screen.take();
        Runner.act(v, "pdm_batchbomprogressbar>close");
        assertEquals(List.of("[pdm_batchbomprogressbar] confirm checkContinue (YesNo): 退出将终止当前任务，是否继续退出？"),
            Screen.take());
        Runner.act(v, "pdm_batchbomprogressbar>confirm:checkContinue:Yes");
        Runner.act(v, "wait");
        assertTrue(Screen.take().contains("[pdm_batchbomprogressbar] progressbarap: 0% 已取消执行。"));
        Runner.act(v, "pdm_batchbomprogressbar>close");
        assertTrue(Screen.take().contains("[pdm_batchbomprogressbar] closed"));
    }

    @Test
    void changeNoticeChunksFollowTheBatchSizeParameter() {
        // With batchBomEcoBatchSize set to 1, each BOM gets its own bill, so two BOMs make two
        // bills.
        Store.load(Map.of("pdm_paramset", List.of(Map.of("number", "batchBomEcoBatchSize", "value", "1"))));
        FormView v = change("B", "[201,202]");
        assertEquals("2", v.getPageCache().get("successNumFormBar"));
        assertEquals(2, Store.all("pdm_bom_eco").size());
    }

    @Test
    void stoppingAChangeNoticeRunLeavesTheNextBomTypeAlone() {
        // Builds 300 audited BOMs of type 500 and one BOM, 2000, of type 501, with a change-notice
        // batch size of 1, then stops the run right after it starts. Fewer than 300 bills may
        // exist, and none for BOM 2000, even though 2000 is listed first.
        List<Map<String, Object>> boms = new java.util.ArrayList<>();
        for (int i = 0; i < 300; i++) {
            boms.add(Map.of("id", 1000 + i, "number", "B" + i, "status", "C", "type", 500, "createorg", 100, "materialid", 1,
                "entry", List.of(Map.of("entrymaterialid", 11, "entryqtynumerator", 2))));
        }
        boms.add(Map.of("id", 2000, "number", "B-T2", "status", "C", "type", 501, "createorg", 100, "materialid", 2));
        Store.load(Map.of("mpdm_bomtype", List.of(Map.of("id", 501, "number", "BT02", "purpose", "A")), "pdm_mftbom", boms,
            "pdm_paramset", List.of(Map.of("number", "batchBomEcoBatchSize", "value", "1"))));
        FormView v = Runner.open("pdm_batchmftbom", List.of());
        Runner.act(v, "boms=[2000," + String.join(",", boms.stream().map(b -> b.get("id").toString()).toList()) + "]");
        for (String a : new String[] {"updatetype=B", "click:btnchange", "pdm_batchbomprogressbar>close",
            "pdm_batchbomprogressbar>confirm:checkContinue:Yes", "wait"}) {
            Runner.act(v, a);
        }
        List<DynamicObject> bills = Store.all("pdm_bom_eco");
        assertTrue(bills.size() < 300, bills.size() + " bills");
        assertFalse(bills.stream().anyMatch(b -> b.getDynamicObjectCollection("pentry").get(0).getLong("pentrybom.id") == 2000L));
    }
}
