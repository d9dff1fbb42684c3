/*
 * Opens the effect-order progress form as a child of the change platform, passing entry ids, row
 * size, change type and the process-record flag as parameters. When its work is done the form
 * closes itself and leaves the difference rows and the process record ids in the parent's page
 * cache. The tests also check that an empty entry list closes the form at once and that closing
 * while the work runs asks for confirmation first.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

class EffectOrderProgressPluginTest {

    private static final String FORM = "pdm_effectorder_progress";

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Runner.loadData(new File("src/test/resources/ecoplatform/effect.json"));
        Screen.take();
    }

    /**
     * entrys is a JSON array of entry ids. rowSize=2 and allowProcessRecord=true are the same for
     * every test, and only the entries and the change type vary.
     */
    private static FormView open(String entrys, String changeType) {
        return Runner.open(FORM, List.of("parent:pdm_eco_changeplatform", "param:entrys=" + entrys, "param:rowSize=2",
            "param:changeType=" + changeType, "param:allowProcessRecord=true"));
    }

    @Test
    void stockDifferencesGoToTheParentWithTheirProcessRecords() throws Exception {
        FormView v = open("[7011,7012]", "A");
        IFormView parent = v.getParentView();
        // Sends "wait" at most five times and stops as soon as the form has closed, because the
        // form is not yet closed right after open.
        for (int i = 0; i < 5 && !v.isClosed(); i++) {
            Runner.act(v, "wait");
        }
        assertTrue(v.isClosed());
        // The results are read from the parent, since the progress form is closed by then.
        JSONArray rows = JSON.parseArray(parent.getPageCache().get("pc_gridlistjsonstring"));
        assertEquals(5, rows.size());
        assertEquals("MO-001", rows.getJSONObject(0).getString("orderbillno"));
        assertEquals(10, rows.getJSONObject(0).getIntValue("diffqty"));
        JSONArray ids = JSON.parseArray(parent.getPageCache().get("processRecordIds"));
        assertEquals(5, ids.size());
        // Reads the first process record straight from the table on the scm route, to check that
        // it links ECO entry 6011 to target entry 8011.
        try (ResultSet rs = DB.connection(DBRoute.of("scm")).createStatement()
                .executeQuery("SELECT fecoentryid, ftargetentryid FROM t_pdm_effectrangerecord WHERE fid = " + ids.getLong(0))) {
            assertTrue(rs.next());
            assertEquals(6011L, rs.getLong(1));
            assertEquals(8011L, rs.getLong(2));
        }
        // An empty opexception string in the parent's cache means no error was passed back.
        assertEquals("", parent.getPageCache().get("opexception"));
    }

    @Test
    void emptyEntriesCloseAtOnce() {
        // An empty array leaves nothing to process, so the form is already closed when open
        // returns.
        FormView v = open("[]", "A");
        assertTrue(v.isClosed());
    }

    @Test
    void closingWhileRunningAsksFirst() {
        FormView v = open("[7021]", "B");
        // The first close is held back by a YesNo confirm; after the answer Yes, a second close
        // goes through.
        Runner.act(v, "close");
        assertFalse(v.isClosed());
        assertTrue(Screen.take().contains("[" + FORM + "] confirm checkContinue (YesNo): 退出将终止当前任务，是否继续退出？"));
        Runner.act(v, "confirm:checkContinue:Yes");
        Runner.act(v, "close");
        assertTrue(v.isClosed());
    }
}
