/*
 * Host stand-in: the state of a data entity: whether it came from the store, and which of its
 * properties take part in change tracking.
 */
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {

    private boolean fromDatabase;
    private final Set<Integer> bizUnchanged = new HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizUnchanged.remove(ordinal);
        } else {
            bizUnchanged.add(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return !bizUnchanged.contains(ordinal);
    }
}
