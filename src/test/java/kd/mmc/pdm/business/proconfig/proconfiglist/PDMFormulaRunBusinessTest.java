/*
 * Runs formula sets through runFormula against fixed chosen values. The result is expected to be
 * TRUE when every formula holds and FALSE when one fails. It is null when there is no formula or
 * one cannot give yes or no.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PDMFormulaRunBusinessTest {

    /**
     * RIM's empty list is what makes ISNULL(RIM) hold, and TRIM's two values let CONTAINS match
     * LUX but not BASIC.
     */
    private static final Map<String, List<Object>> CHOSEN = Map.of("COLOR", List.of("RED"), "TRIM", List.of("LUX", "SPORT"),
        "RIM", List.of());

    private static Object run(String... formulas) {
        // A LinkedHashSet keeps the formulas in the given order.
        Set<String> set = new LinkedHashSet<>(List.of(formulas));
        return PDMFormulaRunBusiness.getInstance().runFormula("1", set, CHOSEN);
    }

    @Test
    void everyFormulaMustHold() {
        assertEquals(Boolean.TRUE, run("COLOR == 'RED'", "CONTAINS(TRIM, 'LUX')", "ISNULL(RIM)"));
        assertEquals(Boolean.FALSE, run("COLOR == 'RED'", "CONTAINS(TRIM, 'BASIC')"));
    }

    @Test
    void noFormulaOrNoYesOrNoDecidesNothing() {
        assertNull(run());
        assertNull(run("COLOR"));
        assertNull(run("COLOR =="));
    }
}
