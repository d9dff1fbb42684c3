/*
 * Pre-conditions of the configurator: which values the features hold now in its feature grid,
 * and whether a configuration rule holds over them.
 */
package kd.mmc.pdm.business.proconfig.proconfigEdit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.proconfig.proconfiglist.PDMFormulaRunBusiness;

public class ProConfigPreConditionBusiness {

    /**
     * Feature number to the values its rows hold, in grid order. A row without a feature
     * definition belongs to the feature its featurenumberid names.
     */
    public Map<String, List<Object>> getSelectFeatureAndVal(DynamicObjectCollection entryentity) throws Exception {
        Map<String, List<Object>> featureValMap = new LinkedHashMap<>(16);
        if (entryentity == null) {
            return featureValMap;
        }
        Map<String, String> numbers = new LinkedHashMap<>(16);
        for (DynamicObject row : entryentity) {
            DynamicObject feature = row.getDynamicObject("featureid");
            String featurePk = feature != null ? String.valueOf(feature.getPkValue()) : row.getString("featurenumberid");
            if (StringUtils.isEmpty(featurePk)) {
                continue;
            }
            String number = numbers.get(featurePk);
            if (number == null) {
                if (feature == null) {
                    feature = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(featurePk), "pdm_featuredefinition");
                }
                if (feature == null) {
                    throw new Exception(String.format(ResManager.loadKDString("特征“%s”不存在。",
                        "ProConfigPreConditionBusiness_0", "mmc-pdm-formplugin"), featurePk));
                }
                number = feature.getString("number");
                numbers.put(featurePk, number);
            }
            List<Object> values = featureValMap.computeIfAbsent(number, k -> new ArrayList<>(2));
            String value = row.getString("featurevalue");
            if (StringUtils.isNotEmpty(value)) {
                values.add(value);
            }
        }
        return featureValMap;
    }

    /** Whether the rule holds over the chosen values; a missing rule or formula always holds. */
    public boolean isMeetPreCondition(Map<String, List<Object>> featureValMap, DynamicObject entryConfigRule) {
        if (entryConfigRule == null) {
            return true;
        }
        String formula = entryConfigRule.getString("formula");
        if (StringUtils.isEmpty(formula)) {
            return true;
        }
        Object result = PDMFormulaRunBusiness.getInstance().runFormula("1", Collections.singleton(formula), featureValMap);
        return Boolean.TRUE.equals(result);
    }
}
