/*
 * Runs the formulas of configuration rules over the feature values chosen in a configurator.
 * Each feature is a variable named by its number: a plain value when it holds one value, a list
 * when it holds several, null when it holds none. The module's own functions
 * (PDMCustFormulaFuntions) can be called in a formula.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.common.util.PDMCustFormulaFuntions;

public class PDMFormulaRunBusiness {

    /** Formula type of a condition: every formula must hold. */
    private static final String TYPE_CONDITION = "1";

    private static final Log logger = LogFactory.getLog(PDMFormulaRunBusiness.class);

    private static final PDMFormulaRunBusiness INSTANCE = new PDMFormulaRunBusiness();

    private PDMFormulaRunBusiness() {
        FormulaEngine.registerFunctions(new PDMCustFormulaFuntions());
    }

    public static PDMFormulaRunBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * For type "1": Boolean.TRUE when every formula holds, Boolean.FALSE when one does not, and
     * null when there is no formula or one gives no yes or no (or cannot be run). For another
     * type: the value of the first formula.
     */
    public Object runFormula(String type, Set<String> formulas, Map<String, List<Object>> featureValMap) {
        if (formulas == null || formulas.isEmpty()) {
            return null;
        }
        Map<String, Object> variables = toVariables(featureValMap);
        Boolean result = null;
        for (String formula : formulas) {
            if (formula == null || formula.trim().isEmpty()) {
                continue;
            }
            Object value;
            try {
                value = FormulaEngine.execExcelFormula(formula, variables);
            } catch (RuntimeException e) {
                logger.error("formula " + formula + ": " + e.getMessage());
                return null;
            }
            if (!TYPE_CONDITION.equals(type)) {
                return value;
            }
            if (!(value instanceof Boolean)) {
                return null;
            }
            if (!((Boolean) value)) {
                return Boolean.FALSE;
            }
            result = Boolean.TRUE;
        }
        return result;
    }

    private static Map<String, Object> toVariables(Map<String, List<Object>> featureValMap) {
        Map<String, Object> variables = new HashMap<>(16);
        if (featureValMap == null) {
            return variables;
        }
        for (Map.Entry<String, List<Object>> feature : featureValMap.entrySet()) {
            List<Object> values = feature.getValue();
            Object value = null;
            if (values != null && values.size() == 1) {
                value = values.get(0);
            } else if (values != null && values.size() > 1) {
                value = values;
            }
            variables.put(feature.getKey(), value);
        }
        return variables;
    }
}
