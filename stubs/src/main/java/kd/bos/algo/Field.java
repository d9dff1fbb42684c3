/*
 * Host stand-in for kd.bos.algo.Field: one column of a RowMeta, an alias and a Java value type
 * (Long, String, BigDecimal, Integer, Boolean, java.util.Date or Object). Jackson serialises it
 * through its getters.
 */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String alias;
    private final Class<?> type;

    public Field(String alias, Class<?> type) {
        this.alias = alias;
        this.type = type == null ? Object.class : type;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return alias;
    }

    public Class<?> getType() {
        return type;
    }

    @Override
    public String toString() {
        return alias;
    }
}
