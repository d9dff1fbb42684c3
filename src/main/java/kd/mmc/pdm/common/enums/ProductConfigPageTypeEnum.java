/*
 * What the checked tree rows of the configurator are gathered for: the saved detailed list (with
 * the hidden rows merged back) or the preview.
 */
package kd.mmc.pdm.common.enums;

public enum ProductConfigPageTypeEnum {

    DETAILED_LIST(1),
    CONFIG_PREVIEW(2);

    private final int value;

    ProductConfigPageTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
