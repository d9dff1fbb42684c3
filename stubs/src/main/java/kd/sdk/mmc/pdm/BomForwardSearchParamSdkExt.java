/*
 * Stand-in for the SDK's kd.sdk.mmc.pdm.BomForwardSearchParamSdkExt: the extra filter values
 * (field to value) that extensions add to the BOM forward search, for the first level and for
 * every level.
 */
package kd.sdk.mmc.pdm;

import java.util.LinkedHashMap;
import java.util.Map;

public class BomForwardSearchParamSdkExt {

    private static final BomForwardSearchParamSdkExt INSTANCE = new BomForwardSearchParamSdkExt();

    private final Map<String, Object> firstParams = new LinkedHashMap<>();
    private final Map<String, Object> commonParams = new LinkedHashMap<>();

    public static BomForwardSearchParamSdkExt getInstance() {
        return INSTANCE;
    }

    public Map<String, Object> getExtFirstPamras() {
        return firstParams;
    }

    public Map<String, Object> getExtCommonPamras() {
        return commonParams;
    }
}
