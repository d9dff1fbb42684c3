/*
 * Host stand-in: a query filter "property operator value", with nested and/or filters. and()
 * and or() change the receiver and return it. A filter made by of(expression) holds the parsed
 * expression; one made by join(left, right[, filter]) asks that a record of the right-hand
 * entity exists whose right-hand value equals the left-hand value.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.stub.Expr;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();
    private transient Expr expr;
    private String exprText;
    private String joinRight;
    private QFilter joinFilter;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(null, "expr", null);
        f.exprText = expression;
        f.expr = Expr.parse(expression, params);
        return f;
    }

    public static QFilter join(String left, String right) {
        return join(left, right, null);
    }

    public static QFilter join(String left, String right, QFilter filter) {
        QFilter f = new QFilter(left, "join", null);
        f.joinRight = right;
        f.joinFilter = filter;
        return f;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isJoin() {
        return "join".equals(cp);
    }

    public String getJoinRight() {
        return joinRight;
    }

    public QFilter getJoinFilter() {
        return joinFilter;
    }

    /** A new list of the nests, so clearNests() leaves it whole. */
    public List<QFilterNest> getNests(boolean withChildren) {
        return new ArrayList<>(nests);
    }

    public void clearNests() {
        nests.clear();
    }

    public void addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(op, filter));
    }

    /** The property paths the filter reads, nests included. */
    public void collectProperties(Collection<String> out) {
        if (expr != null) {
            expr.collectVars(out);
        } else if (property != null && !isJoin()) {
            out.add(property);
        }
        for (QFilterNest n : nests) {
            n.filter.collectProperties(out);
        }
    }

    /** Evaluates the filter on one row, whose values the resolver gives by property path. */
    public boolean test(Function<String, Object> vars) {
        boolean r = testSelf(vars);
        for (QFilterNest n : nests) {
            if ("or".equals(n.op)) {
                r = r || n.filter.test(vars);
            } else {
                r = r && n.filter.test(vars);
            }
        }
        return r;
    }

    private boolean testSelf(Function<String, Object> vars) {
        if (expr != null) {
            return Expr.truth(expr.eval(vars));
        }
        if (isJoin()) {
            return true;
        }
        if ("1".equals(property)) {
            return compare(cp, 1L, value);
        }
        return compare(cp, vars.apply(property), value);
    }

    private static boolean compare(String cp, Object v, Object value) {
        switch (cp) {
            case "=":
                return value == null ? v == null : Expr.eq(v, value);
            case "!=":
            case "<>":
                return !Expr.eq(v, value);
            case "in":
                return in(v, value);
            case "not in":
                return !in(v, value);
            case ">":
                return v != null && Expr.compare(v, value) > 0;
            case "<":
                return v != null && Expr.compare(v, value) < 0;
            case ">=":
                return v != null && Expr.compare(v, value) >= 0;
            case "<=":
                return v != null && Expr.compare(v, value) <= 0;
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            case "like":
            case "not like": {
                return Expr.like(v, value == null ? "" : value.toString()) == "like".equals(cp);
            }
            case "ftlike":
                return v != null && value != null && v.toString().contains(value.toString());
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private static boolean in(Object v, Object value) {
        if (value == null) {
            return false;
        }
        Iterable<?> items;
        if (value instanceof Iterable) {
            items = (Iterable<?>) value;
        } else if (value.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                l.add(java.lang.reflect.Array.get(value, i));
            }
            items = l;
        } else {
            items = java.util.Collections.singletonList(value);
        }
        for (Object o : items) {
            if (Expr.eq(v, o) && v != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (exprText != null) {
            sb.append(exprText);
        } else if (isJoin()) {
            sb.append("join ").append(property).append(" = ").append(joinRight);
            if (joinFilter != null) {
                sb.append(" where ").append(joinFilter);
            }
        } else {
            sb.append(property).append(' ').append(cp);
            if (!cp.startsWith("is")) {
                sb.append(' ').append(valueText(value));
            }
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    /** A value as an expression literal: text quoted, a collection or array as "(a,b)". */
    private static String valueText(Object v) {
        if (v != null && (v.getClass().isArray() || v instanceof Collection)) {
            List<Object> l = new ArrayList<>();
            if (v instanceof Collection) {
                l.addAll((Collection<?>) v);
            } else {
                for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                    l.add(java.lang.reflect.Array.get(v, i));
                }
            }
            StringBuilder sb = new StringBuilder("(");
            for (Object o : l) {
                sb.append(sb.length() > 1 ? "," : "").append(valueText(o));
            }
            return sb.append(')').toString();
        }
        if (v instanceof String || v instanceof java.util.Date) {
            return "'" + v.toString().replace("'", "''") + "'";
        }
        return String.valueOf(v);
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
