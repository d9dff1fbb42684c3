/*
 * A feature definition with its values, as the configurator hands the chosen features to its
 * save operation ("featureRows") and its preview.
 */
package kd.mmc.pdm.common.objectbeen;

import java.util.List;

/**
 * A bean with no logic of its own: each getter returns what was last set. Strings and the list
 * start as null, and the flags start as false.
 */
public class ProdConfigureFeatureDefAndValObj {

    /**
     * Ids are held as String, like the ids in FeatureValueObj.
     */
    private String featureDefId;
    private String featureDefNumber;
    private String featureDefName;
    private boolean featureIsValueMust;
    private boolean featureIsValueShow;
    /**
     * getFeatureValues returns this list itself and gives null until setFeatureValues is called,
     * so callers must check it before iterating.
     */
    private List<FeatureValueObj> featureValues;

    public String getFeatureDefId() {
        return featureDefId;
    }

    public void setFeatureDefId(String featureDefId) {
        this.featureDefId = featureDefId;
    }

    public String getFeatureDefNumber() {
        return featureDefNumber;
    }

    public void setFeatureDefNumber(String featureDefNumber) {
        this.featureDefNumber = featureDefNumber;
    }

    public String getFeatureDefName() {
        return featureDefName;
    }

    public void setFeatureDefName(String featureDefName) {
        this.featureDefName = featureDefName;
    }

    public boolean isFeatureIsValueMust() {
        return featureIsValueMust;
    }

    public void setFeatureIsValueMust(boolean featureIsValueMust) {
        this.featureIsValueMust = featureIsValueMust;
    }

    public boolean isFeatureIsValueShow() {
        return featureIsValueShow;
    }

    public void setFeatureIsValueShow(boolean featureIsValueShow) {
        this.featureIsValueShow = featureIsValueShow;
    }

    public List<FeatureValueObj> getFeatureValues() {
        return featureValues;
    }

    public void setFeatureValues(List<FeatureValueObj> featureValues) {
        this.featureValues = featureValues;
    }
}
