/*
 * Drives the pdm_ecnapply form through Runner string actions against data loaded from a JSON file.
 * It checks header and row field values, lookup filters, confirm prompts and entry row counts.
 * Each test starts from a cleared Store and a drained Screen, opens a fresh view, runs actions in
 * the order given, and then reads the model or the lines taken from Screen. Order matters: a row
 * has to exist or be selected before a row lookup or a multi-pick acts on it.
 */
package kd.mmc.pdm.formplugin.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

class ECOApplyEditPluginTest {

    /**
     * Runs before each test. Store is cleared before the file is loaded, and Screen is taken and
     * the result dropped, so later whole-list comparisons against Screen.take() see only the lines
     * this test produces.
     */
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Screen.take();
        Runner.loadData(new File("src/test/resources/eco/ecnapply-data.json"));
    }

    /**
     * Options pass through unchanged; tests use forms such as user:1 and param:org=2.
     */
    private static FormView open(String... options) {
        return Runner.open("pdm_ecnapply", List.of(options));
    }

    private static void act(FormView v, String... actions) {
        for (String a : actions) {
            Runner.act(v, a);
        }
    }

    /**
     * Returns the primary key of a base-data field, or null when the field is empty; tests pass
     * row -1 for header fields such as org and applydept.
     */
    private static Object pk(IDataModel m, String field, int row) {
        DynamicObject o = (DynamicObject) m.getValue(field, row);
        return o == null ? null : o.getPkValue();
    }

    @Test
    void applyingDeptIsTheApplicantsFirstFullTimeDept() {
        // Opening as user 1 sets the applicant to 1, and the loaded data leads to department 12.
        FormView v = open("user:1");
        assertEquals(1L, pk(v.getModel(), "applyuser", -1));
        assertEquals(12L, pk(v.getModel(), "applydept", -1));
    }

    @Test
    void orgParamSetsAndLocksTheOrg() {
        // An org given as a form parameter is set on the header, and the test expects the org
        // field disabled and bar_push hidden.
        FormView v = open("param:org=2");
        assertEquals(2L, pk(v.getModel(), "org", -1));
        assertEquals(Boolean.FALSE, v.getEnableStates().get("org"));
        assertEquals(Boolean.FALSE, v.getVisibleStates().get("bar_push"));
    }

    @Test
    void lookupsAreFilteredByOrgAndRow() {
        FormView v = open();
        // Row 0 is created with type 21 and selected before the row lookups, so the BOM and route
        // lookups filter by org 1 and by that row's type.
        act(v, "applyuser=1", "org=1", "entry[0].pentrybomtype=21", "select:pentryentity:0",
            "f7:applydept", "f7:pentrybomtype", "f7:pentrybomid", "f7:pentryroute");
        List<String> lines = Screen.take();
        assertTrue(lines.contains("[pdm_ecnapply] lookup applydept of bos_org filters [id in (13,1,11,12)]"), lines.toString());
        assertTrue(lines.contains("[pdm_ecnapply] lookup pentrybomtype of mpdm_bomtype filters [isecnupdate = true]"));
        assertTrue(lines.contains("[pdm_ecnapply] lookup pentrybomid of pdm_mftbom filters [createorg = 1, type = 21, type.isecnupdate = true]"));
        assertTrue(lines.contains("[pdm_ecnapply] lookup pentryroute of pdm_route filters [processtype = 'A', createorg = 1]"));
        // Row 1 gets type 22 and the lookup is opened on row 1 directly, so its filter shows type
        // = 22 while row 0 stays selected.
        act(v, "entry[1].pentrybomtype=22");
        v.f7("pentrybomid", 1);
        assertEquals(List.of("[pdm_ecnapply] lookup pentrybomid of pdm_mftbom filters [createorg = 1, type = 22, type.isecnupdate = true]"), Screen.take());
    }

    @Test
    void applyDeptLookupWithoutRelatedUnitsOffersAdministrativeOrgs() {
        FormView v = open();
        // With org 2 the expected department filter is the administrative flag instead of an id
        // list.
        act(v, "org=2", "f7:applydept");
        assertTrue(Screen.take().contains("[pdm_ecnapply] lookup applydept of bos_org filters [fisadministrative = true]"));
    }

    @Test
    void multiPickDropsEmptyAndRepeatedBoms() {
        FormView v = open();
        // Picking 51,59,52,51 on row 0 yields two rows, 51 then 52: the repeated 51 adds nothing
        // and 59 adds no row.
        act(v, "entry[0].pentrybomtype=22", "select:pentryentity:0", "pick:pentrybomid:51,59,52,51");
        IDataModel m = v.getModel();
        assertEquals(2, m.getEntryRowCount("pentryentity"));
        assertEquals(51L, pk(m, "pentrybomid", 0));
        assertEquals(52L, pk(m, "pentrybomid", 1));
    }

    @Test
    void fieldsCascade() {
        FormView v = open();
        IDataModel m = v.getModel();
        // BOM 51 on row 0 fills type 21, material id 31 and material 41, and applicant 1 fills
        // department 12.
        act(v, "applyuser=1", "entry[0].pentrybomid=51");
        assertEquals(12L, pk(m, "applydept", -1));
        assertEquals(21L, pk(m, "pentrybomtype", 0));
        assertEquals(31L, pk(m, "pentrymaterialid", 0));
        assertEquals(41L, pk(m, "pentrymaterial", 0));
        // Setting the same type 21 again keeps BOM 51; switching to 22 clears it.
        act(v, "entry[0].pentrybomtype=21");
        assertEquals(51L, pk(m, "pentrybomid", 0));
        act(v, "entry[0].pentrybomtype=22");
        assertNull(pk(m, "pentrybomid", 0));
        // Route 61 sets pentrymaterial to 42, and a later material id change clears the route.
        act(v, "entry[0].pentryroute=61");
        assertEquals(42L, pk(m, "pentrymaterial", 0));
        act(v, "entry[0].pentrymaterialid=31");
        assertNull(pk(m, "pentryroute", 0));
        // After the ECO type and then the change org are set, material id, material and the ECO
        // type itself all read null.
        act(v, "entry[0].pentryecotype=71", "entry[0].pentrychangeorg=2");
        assertNull(pk(m, "pentrymaterialid", 0));
        assertNull(pk(m, "pentrymaterial", 0));
        assertNull(pk(m, "pentryecotype", 0));
    }

    @Test
    void changingTheChangeObjectAsksFirst() {
        FormView v = open();
        IDataModel m = v.getModel();
        // Changing A to B while a BOM row exists raises checkchangetype. Cancel restores A and
        // keeps the row; a second try answered Yes keeps B and empties the entry.
        act(v, "changetype=A", "entry[0].pentrybomid=51", "changetype=B");
        assertTrue(Screen.take().stream().anyMatch(l -> l.startsWith("[pdm_ecnapply] confirm checkchangetype")));
        act(v, "confirm:checkchangetype:Cancel");
        assertEquals("A", m.getValue("changetype"));
        assertEquals(1, m.getEntryRowCount("pentryentity"));
        act(v, "changetype=B", "confirm:checkchangetype:Yes");
        assertEquals("B", m.getValue("changetype"));
        assertEquals(0, m.getEntryRowCount("pentryentity"));
    }

    @Test
    void aFirstChangeObjectOverRowsAsksAndCancelLeavesItEmpty() {
        FormView v = open();
        // An empty change type followed by B still asks; after Cancel the field reads null, not an
        // empty string.
        act(v, "changetype=", "entry[0].pentrybomid=51", "changetype=B");
        assertTrue(Screen.take().stream().anyMatch(l -> l.startsWith("[pdm_ecnapply] confirm checkchangetype")));
        act(v, "confirm:checkchangetype:Cancel");
        assertNull(v.getModel().getValue("changetype"));
        assertEquals(1, v.getModel().getEntryRowCount("pentryentity"));
    }

    @Test
    void newRowsTakeAProductionOrg() {
        FormView v = open();
        // Row 0 is added while org is 1 and takes change org 1; row 1 is added after org 2 and its
        // pentrychangeorg is not a DynamicObject.
        act(v, "org=1", "entry[0].pentrybomtype=21", "org=2", "entry[1].pentrybomtype=21");
        assertEquals(1L, pk(v.getModel(), "pentrychangeorg", 0));
        assertFalse(v.getModel().getEntryRowEntity("pentryentity", 1).get("pentrychangeorg") instanceof DynamicObject);
    }

    @Test
    void insertedRowTakesTheOrgAndTheFocusedRowKeepsItsOwn() {
        FormView v = open();
        // Inserting with row 0 selected puts the new row at index 0 with org 1, and the original
        // row, still holding change org 2, moves to index 1.
        act(v, "org=1", "entry[0].pentrychangeorg=2", "select:pentryentity:0", "op:insertentry");
        assertEquals(2, v.getModel().getEntryRowCount("pentryentity"));
        assertEquals(1L, pk(v.getModel(), "pentrychangeorg", 0));
        assertEquals(2L, pk(v.getModel(), "pentrychangeorg", 1));
    }
}
