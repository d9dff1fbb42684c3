/*
 * The module's own functions for configuration rule formulas, registered with the formula
 * engine. A feature holding one value is a plain value in a formula; a feature holding several is
 * a list, and one with none is null.
 */
package kd.mmc.pdm.common.util;

import java.util.Collection;

public class PDMCustFormulaFuntions {

    /** Whether the feature holds the value (among its values, for a feature with several). */
    public boolean CONTAINS(Object feature, Object value) {
        if (feature instanceof Collection) {
            for (Object v : (Collection<?>) feature) {
                if (same(v, value)) {
                    return true;
                }
            }
            return false;
        }
        return same(feature, value);
    }

    /** Whether the feature holds no value. */
    public boolean ISNULL(Object feature) {
        return feature == null || feature instanceof Collection && ((Collection<?>) feature).isEmpty()
            || feature.toString().isEmpty();
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && a.toString().equals(b.toString());
    }
}
