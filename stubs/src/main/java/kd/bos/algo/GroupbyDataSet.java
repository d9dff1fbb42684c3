/*
 * Host stand-in for kd.bos.algo.GroupbyDataSet: the builder that DataSet.groupBy returns. Each
 * aggregate adds a column; finish() gives one row per distinct key (in order of first
 * appearance) with the key fields followed by the aggregates. sum/min/max skip nulls and give
 * null for a group of nulls; a sum of whole numbers stays a Long, else it is a BigDecimal.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Expr;

public class GroupbyDataSet {

    private final DataSet source;
    private final List<Integer> keys = new ArrayList<>();
    private final List<String> kinds = new ArrayList<>();
    private final List<Integer> fields = new ArrayList<>();
    private final List<String> aliases = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        for (String f : groupFields) {
            if (f != null && !f.trim().isEmpty()) {
                keys.add(source.getRowMeta().getFieldIndex(f.trim()));
            }
        }
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, null);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias);
    }

    public GroupbyDataSet min(String field) {
        return add("min", field, null);
    }

    public GroupbyDataSet min(String field, String alias) {
        return add("min", field, alias);
    }

    public GroupbyDataSet max(String field) {
        return add("max", field, null);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add("max", field, alias);
    }

    /** Counts the rows of each group into a column named "count". */
    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        kinds.add("count");
        fields.add(-1);
        aliases.add(alias);
        return this;
    }

    private GroupbyDataSet add(String kind, String field, String alias) {
        int i = source.getRowMeta().getFieldIndex(field.trim());
        kinds.add(kind);
        fields.add(i);
        aliases.add(alias == null ? source.getRowMeta().getField(i).getAlias() : alias);
        return this;
    }

    public DataSet finish() {
        int nk = keys.size();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (int k : keys) {
                key.add(DataSet.key(r[k]));
            }
            Object[] acc = groups.get(key);
            if (acc == null) {
                acc = new Object[nk + kinds.size()];
                for (int k = 0; k < nk; k++) {
                    acc[k] = r[keys.get(k)];
                }
                groups.put(key, acc);
            }
            for (int j = 0; j < kinds.size(); j++) {
                int slot = nk + j;
                Object v = fields.get(j) < 0 ? null : r[fields.get(j)];
                switch (kinds.get(j)) {
                    case "count":
                        acc[slot] = acc[slot] == null ? 1L : (Long) acc[slot] + 1;
                        break;
                    case "sum":
                        acc[slot] = v == null ? acc[slot] : add(acc[slot], v);
                        break;
                    default:
                        int sign = "min".equals(kinds.get(j)) ? -1 : 1;
                        if (v != null && (acc[slot] == null || Integer.signum(Expr.compare(v, acc[slot])) == sign)) {
                            acc[slot] = v;
                        }
                }
            }
        }
        RowMeta meta = source.getRowMeta();
        Field[] out = new Field[nk + kinds.size()];
        for (int k = 0; k < nk; k++) {
            out[k] = meta.getField(keys.get(k));
        }
        for (int j = 0; j < kinds.size(); j++) {
            Class<?> type = "count".equals(kinds.get(j)) ? Long.class : meta.getField(fields.get(j)).getType();
            for (Object[] acc : groups.values()) {
                if (acc[nk + j] != null) {
                    type = acc[nk + j].getClass();
                    break;
                }
            }
            out[nk + j] = new Field(aliases.get(j), type);
        }
        return new DataSet(new RowMeta(out), new ArrayList<>(groups.values()));
    }

    private static Object add(Object total, Object v) {
        boolean whole = v instanceof Long || v instanceof Integer || v instanceof Short;
        if (total == null) {
            return whole ? (Object) ((Number) v).longValue() : Row.toDecimal(v);
        }
        if (whole && total instanceof Long) {
            return (Long) total + ((Number) v).longValue();
        }
        BigDecimal t = Row.toDecimal(total);
        return t.add(Row.toDecimal(v));
    }
}
