/*
 * Look-ups of the configurator on feature definitions (pdm_featuredefinition) and configuration
 * rules (pdm_proconfigrule): the formulas of the whole-feature rules, the rules by id, and the
 * related features a chosen value brings in.
 */
package kd.mmc.pdm.business.proconfig.proconfigEdit;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProdConfigFeatureSearchBusiness {

    /** Feature definition id to the formulas of its rules (configentity.featurerule); features without one left out. */
    public Map<Long, Set<String>> getFeatureFormula(Set<Long> featureIds) {
        // Only features with at least one non-empty formula get a key, so a missing key means the
        // feature has no rule formula.
        Map<Long, Set<String>> formulas = new HashMap<>(16);
        if (featureIds == null || featureIds.isEmpty()) {
            return formulas;
        }
        QFilter filter = new QFilter("id", "in", featureIds);
        // Only id and the rule reference of each config row are selected; the formula text is then
        // read from each referenced rule object.
        for (DynamicObject feature : BusinessDataServiceHelper.load("pdm_featuredefinition", "id,configentity.featurerule",
                new QFilter[] {filter})) {
            // LinkedHashSet keeps the config-row order and keeps one copy of a formula text that
            // several rows share.
            Set<String> featureFormulas = new LinkedHashSet<>(4);
            for (DynamicObject row : feature.getDynamicObjectCollection("configentity")) {
                DynamicObject rule = row.getDynamicObject("featurerule");
                if (rule != null && StringUtils.isNotEmpty(rule.getString("formula"))) {
                    featureFormulas.add(rule.getString("formula"));
                }
            }
            if (!featureFormulas.isEmpty()) {
                formulas.put(feature.getLong("id"), featureFormulas);
            }
        }
        return formulas;
    }

    /** The rules with these ids, by id (Long). */
    public Map<Object, DynamicObject> getProConfigRule(Set<Long> ruleIds) {
        // Null or empty ids return an empty map without a query.
        if (ruleIds == null || ruleIds.isEmpty()) {
            return new HashMap<>(1);
        }
        return BusinessDataServiceHelper.loadFromCache("pdm_proconfigrule", "id,formula",
            new QFilter[] {new QFilter("id", "in", ruleIds)});
    }

    /**
     * The related features that a value of a feature brings in; the parameter is
     * {"featureNum": feature number, "featureVal": the chosen value}. Each is {featureid,
     * featurenumberid, featurevalue, featurevaluename, featurevalueid}.
     */
    public JSONArray getRelationFeature(String jsonParam) {
        JSONArray related = new JSONArray();
        JSONObject param = JSONObject.parseObject(jsonParam);
        String featureNum = param.getString("featureNum");
        String featureVal = param.getString("featureVal");
        // Both keys are required; if either is missing or empty, the result is an empty array.
        if (StringUtils.isEmpty(featureNum) || StringUtils.isEmpty(featureVal)) {
            return related;
        }
        // The feature is looked up by number, not by id; an unknown number gives an empty array.
        DynamicObject feature = BusinessDataServiceHelper.loadSingleFromCache("pdm_featuredefinition",
            "id,number,treeentryentity.relationentity", new QFilter[] {new QFilter("number", "=", featureNum)});
        if (feature == null) {
            return related;
        }
        // Each value row whose entryvalue equals the chosen value exactly, with case and spacing,
        // adds all of its relation rows.
        for (DynamicObject value : feature.getDynamicObjectCollection("treeentryentity")) {
            if (!featureVal.equals(value.getString("entryvalue"))) {
                continue;
            }
            for (DynamicObject relation : value.getDynamicObjectCollection("relationentity")) {
                DynamicObject relFeature = relation.getDynamicObject("relfeature");
                // Relation rows without a related feature are skipped.
                if (relFeature == null) {
                    continue;
                }
                String relValue = relation.getString("relfeaturevalue");
                JSONObject obj = new JSONObject();
                obj.put("featureid", relFeature.getLong("id"));
                // Carries the same id as text, which is the form ProConfigPreConditionBusiness
                // reads when a grid row has no feature object.
                obj.put("featurenumberid", String.valueOf(relFeature.getLong("id")));
                obj.put("featurevalue", relValue);
                // The related feature's own value rows are scanned to fill the display name and
                // value id. If none matches relValue, both keys are absent; if several match, the
                // last one wins.
                for (DynamicObject relFeatureValue : relFeature.getDynamicObjectCollection("treeentryentity")) {
                    if (StringUtils.equals(relValue, relFeatureValue.getString("entryvalue"))) {
                        obj.put("featurevaluename", relFeatureValue.getString("entryvaluename"));
                        obj.put("featurevalueid", String.valueOf(relFeatureValue.getPkValue()));
                    }
                }
                // Example: value "A" of feature F1, linked to value "X" of feature F2, adds
                // {featureid: F2's id, featurenumberid: that id as text, featurevalue: "X", plus
                // X's name and id when found}.
                related.add(obj);
            }
        }
        return related;
    }
}
