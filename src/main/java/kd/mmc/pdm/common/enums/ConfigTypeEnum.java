/*
 * The configuration type of a configuration scheme (pdm_proconfigscheme.configtype): "1" chooses
 * components and their quantities in the BOM tree; any other value ("2") chooses feature values.
 */
package kd.mmc.pdm.common.enums;

public enum ConfigTypeEnum {

    GROUP("1");

    private final String value;

    ConfigTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
