/*
 * One value of a feature definition as the configurator hands it to its save operation and its
 * preview: id, value, name, whether it is chosen, its parent value id and its sequence.
 */
package kd.mmc.pdm.common.objectbeen;

public class FeatureValueObj {

    private String featureValueId;
    private String featureValue;
    private String featureValueName;
    private boolean featureValueChoose;
    private String featureValuePId;
    private String featureValueSeq;

    public String getFeatureValueId() {
        return featureValueId;
    }

    public void setFeatureValueId(String featureValueId) {
        this.featureValueId = featureValueId;
    }

    public String getFeatureValue() {
        return featureValue;
    }

    public void setFeatureValue(String featureValue) {
        this.featureValue = featureValue;
    }

    public String getFeatureValueName() {
        return featureValueName;
    }

    public void setFeatureValueName(String featureValueName) {
        this.featureValueName = featureValueName;
    }

    public boolean isFeatureValueChoose() {
        return featureValueChoose;
    }

    public void setFeatureValueChoose(boolean featureValueChoose) {
        this.featureValueChoose = featureValueChoose;
    }

    public String getFeatureValuePId() {
        return featureValuePId;
    }

    public void setFeatureValuePId(String featureValuePId) {
        this.featureValuePId = featureValuePId;
    }

    public String getFeatureValueSeq() {
        return featureValueSeq;
    }

    public void setFeatureValueSeq(String featureValueSeq) {
        this.featureValueSeq = featureValueSeq;
    }
}
