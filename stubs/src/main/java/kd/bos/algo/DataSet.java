/*
 * Host stand-in for kd.bos.algo.DataSet: rows held in memory with a RowMeta. Every operation
 * reads all rows (not only those left to iterate) and materialises its result at once, so a
 * derived set outlives a closed source. close() only ends the iteration; the RowMeta stays
 * readable. Expression strings are evaluated with kd.bos.stub.Expr.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import kd.bos.stub.Expr;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    List<Object[]> rows() {
        return rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    /** An independent set over the same rows, starting at the first row. */
    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** Counts the rows whose field is not null; with distinct, the different values. */
    public int count(String field, boolean distinct) {
        int i = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rows) {
            if (r[i] != null && (!distinct || seen.add(key(r[i])))) {
                n++;
            }
        }
        return n;
    }

    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expr.truth(e.eval(new Row(meta, r)::get))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    /** A comma list of "expr [as] alias" items. */
    public DataSet select(String items) {
        return select(Expr.splitTop(items).toArray(new String[0]));
    }

    public DataSet select(String[] items) {
        String[][] ea = Expr.splitAliases(items);
        return project(ea[0], ea[1]);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        return concat(this, project(exprs, aliases));
    }

    public DataSet addNullField(String... names) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], Object.class);
        }
        List<Object[]> empty = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            empty.add(new Object[names.length]);
        }
        return concat(this, new DataSet(new RowMeta(fields), empty));
    }

    /** Drops the named fields; names the set does not have are ignored. */
    public DataSet removeFields(String... names) {
        Set<Integer> drop = new HashSet<>();
        for (String n : names) {
            drop.add(meta.getFieldIndex(n, false));
        }
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(i)) {
                keep.add(i);
            }
        }
        Field[] fields = new Field[keep.size()];
        for (int k = 0; k < fields.length; k++) {
            fields[k] = meta.getField(keep.get(k));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] v = new Object[fields.length];
            for (int k = 0; k < v.length; k++) {
                v[k] = r[keep.get(k)];
            }
            out.add(v);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Each element is "x", "x asc", "x desc" or a comma list of these; nulls sort first. */
    public DataSet orderBy(String[] keys) {
        List<Expr> exprs = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            for (String item : Expr.splitTop(key)) {
                String t = item.trim();
                String lower = t.toLowerCase(Locale.ROOT);
                boolean d = lower.endsWith(" desc");
                if (d || lower.endsWith(" asc")) {
                    t = t.substring(0, t.lastIndexOf(' ')).trim();
                }
                exprs.add(Expr.parse(t));
                desc.add(d);
            }
        }
        List<Object[][]> keyed = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] k = new Object[exprs.size()];
            for (int i = 0; i < k.length; i++) {
                k[i] = exprs.get(i).eval(new Row(meta, r)::get);
            }
            keyed.add(new Object[][] {r, k});
        }
        keyed.sort((a, b) -> {
            for (int i = 0; i < exprs.size(); i++) {
                int c = Expr.compare(a[1][i], b[1][i]);
                if (c != 0) {
                    return desc.get(i) ? -c : c;
                }
            }
            return 0;
        });
        List<Object[]> out = new ArrayList<>();
        for (Object[][] k : keyed) {
            out.add(k[0]);
        }
        return new DataSet(meta, out);
    }

    /** Appends the rows of the others, column by column by position; the RowMeta is this one's. */
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            if (o.meta.getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union of " + meta + " and " + o.meta + ": column counts differ");
            }
            out.addAll(o.rows);
        }
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.LEFT);
    }

    public DataSet map(MapFunction function) {
        RowMeta out = function.getResultRowMeta();
        List<Object[]> mapped = new ArrayList<>();
        for (Object[] r : rows) {
            mapped.add(Arrays.copyOf(function.map(new Row(meta, r)), out.getFieldCount()));
        }
        return new DataSet(out, mapped);
    }

    private DataSet project(String[] exprs, String[] aliases) {
        List<Function<String, Object>> inputs = new ArrayList<>();
        for (Object[] r : rows) {
            inputs.add(new Row(meta, r)::get);
        }
        return project(inputs, exprs, aliases, name -> {
            int i = meta.getFieldIndex(name, false);
            return i < 0 ? null : meta.getField(i).getType();
        });
    }

    /**
     * One output row per input, one column per expression. A column that is a plain field keeps
     * that field's type (typeOf), else the type of its first non-null value, else Object.
     */
    static DataSet project(List<Function<String, Object>> inputs, String[] exprs, String[] aliases,
            Function<String, Class<?>> typeOf) {
        Expr[] parsed = new Expr[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            parsed[i] = Expr.parse(exprs[i]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Function<String, Object> in : inputs) {
            Object[] v = new Object[parsed.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = parsed[i].eval(in);
            }
            out.add(v);
        }
        Field[] fields = new Field[parsed.length];
        for (int i = 0; i < fields.length; i++) {
            Class<?> type = parsed[i].fieldName() == null ? null : typeOf.apply(parsed[i].fieldName());
            for (int r = 0; type == null && r < out.size(); r++) {
                type = out.get(r)[i] == null ? null : out.get(r)[i].getClass();
            }
            java.util.List<String> vars = new ArrayList<>();
            parsed[i].collectVars(vars);
            if (type == null && vars.isEmpty()) {
                // a constant column keeps its constant's type on an empty set too
                Object constant = parsed[i].eval(n -> null);
                type = constant == null ? null : constant.getClass();
            }
            fields[i] = new Field(aliases[i], type);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** The columns of a followed by those of b; both have the same number of rows. */
    static DataSet concat(DataSet a, DataSet b) {
        Field[] fields = Arrays.copyOf(a.meta.getFields(), a.meta.getFieldCount() + b.meta.getFieldCount());
        System.arraycopy(b.meta.getFields(), 0, fields, a.meta.getFieldCount(), b.meta.getFieldCount());
        List<Object[]> out = new ArrayList<>();
        for (int r = 0; r < a.rows.size(); r++) {
            Object[] v = Arrays.copyOf(a.rows.get(r), fields.length);
            System.arraycopy(b.rows.get(r), 0, v, a.meta.getFieldCount(), b.meta.getFieldCount());
            out.add(v);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** A value as a grouping/distinct key: numbers compare by value. */
    static Object key(Object v) {
        return v instanceof Number ? Row.toDecimal(v).stripTrailingZeros() : v;
    }
}
