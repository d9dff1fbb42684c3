/*
 * How the configurator opens a super BOM (pdm_proconfigscheme.bomopentype): kept collapsed,
 * exploded one level only, or with the plain rows that need no choice moved out of the tree.
 * Any other value explodes every level and shows the tree expanded.
 */
package kd.mmc.pdm.common.enums;

public enum BOMOpenTypeEnum {

    NOOPEN("A"),
    SINGLESTAGE("B"),
    CONFIGURABLE("C");

    private final String value;

    BOMOpenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
