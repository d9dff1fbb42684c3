/*
 * Host stand-in for kd.bos.algo.JoinDataSet: the builder that DataSet.join/leftJoin returns.
 * on(...) and select(...) change it in place (their results may be ignored); finish() builds the
 * joined set. Key pairs match when both values are non-null and equal (numbers by value), so
 * null keys never match. select(String[]) items are "expr [as] alias" over the fields of both
 * sides (the left side first); select(left, right) reads each list from its own side. Without a
 * select the result has all left fields, then all right fields. An unmatched side reads as null.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.stub.Expr;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] both;
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        both = fields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        both = null;
        leftSelect = leftFields;
        rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int[] li = new int[on.size()];
        int[] ri = new int[on.size()];
        for (int k = 0; k < li.length; k++) {
            li[k] = lm.getFieldIndex(on.get(k)[0]);
            ri[k] = rm.getFieldIndex(on.get(k)[1]);
        }
        List<Object[][]> pairs = new ArrayList<>();
        boolean[] used = new boolean[right.rows().size()];
        for (Object[] l : left.rows()) {
            boolean matched = false;
            for (int j = 0; j < used.length; j++) {
                Object[] r = right.rows().get(j);
                boolean eq = true;
                for (int k = 0; eq && k < li.length; k++) {
                    eq = l[li[k]] != null && r[ri[k]] != null && Expr.eq(l[li[k]], r[ri[k]]);
                }
                if (eq) {
                    pairs.add(new Object[][] {l, r});
                    matched = true;
                    used[j] = true;
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                pairs.add(new Object[][] {l, null});
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < used.length; j++) {
                if (!used[j]) {
                    pairs.add(new Object[][] {null, right.rows().get(j)});
                }
            }
        }
        if (both != null) {
            return project(pairs, both, true, true);
        }
        return DataSet.concat(project(pairs, leftSelect == null ? lm.getFieldNames() : leftSelect, true, false),
                project(pairs, rightSelect == null ? rm.getFieldNames() : rightSelect, false, true));
    }

    private DataSet project(List<Object[][]> pairs, String[] items, boolean useLeft, boolean useRight) {
        String[][] ea = Expr.splitAliases(items);
        String[] exprs = ea[0];
        String[] aliases = ea[1];
        List<Function<String, Object>> inputs = new ArrayList<>();
        for (Object[][] p : pairs) {
            inputs.add(name -> {
                int[] at = locate(name, useLeft, useRight);
                return p[at[0]] == null ? null : p[at[0]][at[1]];
            });
        }
        return DataSet.project(inputs, exprs, aliases, name -> {
            int[] at = locate(name, useLeft, useRight);
            return (at[0] == 0 ? left : right).getRowMeta().getField(at[1]).getType();
        });
    }

    /** {side (0 left, 1 right), field index}; an unknown name throws. */
    private int[] locate(String name, boolean useLeft, boolean useRight) {
        int i = useLeft ? left.getRowMeta().getFieldIndex(name, false) : -1;
        if (i >= 0) {
            return new int[] {0, i};
        }
        int j = useRight ? right.getRowMeta().getFieldIndex(name, false) : -1;
        if (j >= 0) {
            return new int[] {1, j};
        }
        throw new IllegalArgumentException("field not found in join: " + name);
    }
}
