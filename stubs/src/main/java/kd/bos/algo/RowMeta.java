/*
 * Host stand-in for kd.bos.algo.RowMeta: the ordered fields of a DataSet. Field names are looked
 * up case-insensitively; the first of two names that differ only in case wins.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getAlias().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getAlias();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** The index of a field; an unknown name throws. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The index of a field; an unknown name throws when failOnMissing, else gives -1. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            if (failOnMissing) {
                throw new IllegalArgumentException("field not found: " + name + " in " + this);
            }
            return -1;
        }
        return i;
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public Field getField(int index) {
        return fields[index];
    }

    /** Lists the aliases, e.g. "[id, number]". */
    @Override
    public String toString() {
        return "[" + String.join(", ", getFieldNames()) + "]";
    }
}
