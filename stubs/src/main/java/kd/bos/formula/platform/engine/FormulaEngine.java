/*
 * Host stand-in: the formula engine. Formulas are evaluated by Apache Commons JEXL with the given
 * variables; the functions registered here (public methods of the registered objects) can be
 * called by name in a formula.
 */
package kd.bos.formula.platform.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class FormulaEngine {

    private static final Map<Class<?>, Object> FUNCTIONS = new ConcurrentHashMap<>();
    private static volatile JexlEngine engine;

    public static void registerFunctions(Object functions) {
        if (FUNCTIONS.put(functions.getClass(), functions) == null) {
            engine = null;
        }
    }

    private static JexlEngine engine() {
        JexlEngine e = engine;
        if (e == null) {
            Map<String, Object> ns = new HashMap<>();
            for (Object f : FUNCTIONS.values()) {
                ns.put(null, f);
            }
            e = new JexlBuilder().namespaces(ns).permissions(JexlPermissions.UNRESTRICTED)
                .logger(new org.apache.commons.logging.impl.NoOpLog()).strict(false).silent(false).create();
            engine = e;
        }
        return e;
    }

    /** Evaluates the formula with the variables; its value (a Boolean for a condition). */
    public static Object execExcelFormula(String formula, Map<String, Object> variables) {
        return engine().createExpression(formula).evaluate(new MapContext(new HashMap<>(variables)));
    }
}
