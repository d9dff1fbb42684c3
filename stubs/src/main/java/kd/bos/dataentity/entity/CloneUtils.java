/*
 * Host stand-in: deep copies of data entities.
 */
package kd.bos.dataentity.entity;

public class CloneUtils {

    private final boolean clearPk;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPk = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject obj) {
        return obj.copy(false, clearPk);
    }
}
