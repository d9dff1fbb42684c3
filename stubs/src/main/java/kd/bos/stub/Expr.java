/*
 * Stand-in support (not part of the host's API): a small SQL-like expression parser and
 * evaluator, used by the host stand-in's query select lists, QFilter.of and the Algo DataSet's
 * filter/select/addField strings. Identifiers may be dotted paths; they are read through the
 * resolver the caller passes. Supports literals, arithmetic, comparisons, is [not] null,
 * [not] in (...), like, and/or/not, case when, and a few functions.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Parses SQL-like text by recursive descent into a tree of nodes (or, then and, not, comparisons,
 * sums, products, unary minus, primaries) and evaluates it against the resolver the caller passes
 * for identifiers; splitTop and splitAlias cut select lists into expressions and aliases before
 * parsing. Unlike SQL there is no three-valued logic: every condition node yields true or false,
 * and truth treats null as false.
 */
public abstract class Expr {

    public abstract Object eval(Function<String, Object> vars);

    /** Adds the identifiers the expression reads. */
    public void collectVars(java.util.Collection<String> out) {
    }

    /** The plain field name when the expression is one identifier, else null. */
    public String fieldName() {
        return null;
    }

    public static Expr parse(String text, Object... params) {
        Parser p = new Parser(text, params);
        Expr e = p.parseOr();
        p.skipWs();
        if (p.pos < p.s.length()) {
            throw new IllegalArgumentException("unexpected '" + text.substring(p.pos) + "' in: " + text);
        }
        return e;
    }

    /** Splits a comma-separated list at top level (outside brackets and quotes). */
    public static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean q = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                q = !q;
            } else if (!q && c == '(') {
                depth++;
            } else if (!q && c == ')') {
                depth--;
            } else if (!q && depth == 0 && c == ',') {
                out.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = s.substring(start).trim();
        if (!last.isEmpty()) {
            out.add(last);
        }
        return out;
    }

    /**
     * Splits "expr as alias" or "expr alias" into {expr, alias}. The alias of a bare path is the
     * path itself.
     */
    public static String[] splitAlias(String item) {
        String t = item.trim();
        int depth = 0;
        boolean q = false;
        int lastSpace = -1;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '\'') {
                q = !q;
            } else if (!q && c == '(') {
                depth++;
            } else if (!q && c == ')') {
                depth--;
            } else if (!q && depth == 0 && c == ' ') {
                lastSpace = i;
            }
        }
        if (lastSpace > 0) {
            String alias = t.substring(lastSpace + 1).trim();
            String expr = t.substring(0, lastSpace).trim();
            if (alias.matches("[A-Za-z_][A-Za-z0-9_]*") && !isOperatorWord(alias)
                    && !expr.endsWith("=") && !expr.endsWith("+") && !expr.endsWith("-")
                    && !expr.endsWith("*") && !expr.endsWith("/") && !expr.endsWith(">") && !expr.endsWith("<")) {
                if (expr.toLowerCase(Locale.ROOT).endsWith(" as")) {
                    expr = expr.substring(0, expr.length() - 3).trim();
                }
                if (!isOperatorWord(lastWord(expr)) || "null".equalsIgnoreCase(expr)) {
                    return new String[] {expr, alias};
                }
            }
        }
        return new String[] {t, t};
    }

    /** Splits select items into {expressions, aliases}. */
    public static String[][] splitAliases(String[] items) {
        String[][] out = new String[2][items.length];
        for (int i = 0; i < items.length; i++) {
            String[] ea = splitAlias(items[i]);
            out[0][i] = ea[0];
            out[1][i] = ea[1];
        }
        return out;
    }

    private static String lastWord(String s) {
        int i = s.lastIndexOf(' ');
        return i < 0 ? s : s.substring(i + 1);
    }

    private static boolean isOperatorWord(String w) {
        switch (w.toLowerCase(Locale.ROOT)) {
            case "and": case "or": case "not": case "is": case "null": case "in": case "like":
            case "then": case "else": case "when": case "case": case "end":
                return true;
            default:
                return false;
        }
    }

    // ------------------------------------------------------------------ values

    public static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v instanceof String) {
            return "1".equals(v) || "true".equalsIgnoreCase((String) v);
        }
        return false;
    }

    static BigDecimal num(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        // A blank string counts as 0 here, so '' + 1 gives 1, where SQL would not read an empty
        // string as a number.
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Loose comparison: numbers by value, booleans against 1/0/"true", dates by time, else text. */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (isEmptyValue(a) || isEmptyValue(b)) {
            return isEmptyValue(a) && isEmptyValue(b);
        }
        return compare(a, b) == 0;
    }

    /** null, 0 (an empty basedata pk) and "" all stand for an empty value. */
    static boolean isEmptyValue(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof String) {
            return ((String) v).isEmpty();
        }
        if (v instanceof Long || v instanceof Integer) {
            return ((Number) v).longValue() == 0;
        }
        return false;
    }

    /** Referenced records compare by their pk. */
    static Object norm(Object v) {
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    static Object arith(char op, Object a, Object b) {
        // The + operator joins text when either side is a string that is not a number, so 'a' + 1
        // gives "a1" while '2' + 3 gives 5; SQL's + never concatenates.
        if (op == '+' && (a instanceof String || b instanceof String) && (num(a) == null || num(b) == null)) {
            return String.valueOf(a == null ? "" : a) + (b == null ? "" : b);
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x == null || y == null) {
            return null;
        }
        // Two Long or Integer operands use long arithmetic, which wraps on overflow, where SQL
        // raises an out-of-range error; an integral % by zero throws ArithmeticException instead
        // of giving null.
        boolean integral = (a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer);
        switch (op) {
            case '+':
                return integral ? (Object) (x.longValue() + y.longValue()) : x.add(y);
            case '-':
                return integral ? (Object) (x.longValue() - y.longValue()) : x.subtract(y);
            case '*':
                return integral ? (Object) (x.longValue() * y.longValue()) : x.multiply(y);
            case '%':
                return integral ? (Object) (x.longValue() % y.longValue()) : x.remainder(y);
            default:
                // Division by zero gives null here, instead of the error that standard SQL raises.
                if (y.signum() == 0) {
                    return null;
                }
                return x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    /**
     * The pattern is turned into a regular expression with % and _ as the only wildcards; there is
     * no ESCAPE clause as in SQL.
     */
    public static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL).matcher(v.toString()).matches();
    }

    // ------------------------------------------------------------------ nodes

    static final class Lit extends Expr {
        final Object v;

        Lit(Object v) {
            this.v = v;
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            return v;
        }
    }

    static final class Var extends Expr {
        final String name;

        Var(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            return vars.apply(name);
        }

        @Override
        public String fieldName() {
            return name;
        }

        @Override
        public void collectVars(java.util.Collection<String> out) {
            out.add(name);
        }
    }

    static final class Bin extends Expr {
        final String op;
        final Expr a;
        final Expr b;

        Bin(String op, Expr a, Expr b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }

        @Override
        public void collectVars(java.util.Collection<String> out) {
            a.collectVars(out);
            b.collectVars(out);
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            switch (op) {
                case "and":
                    return truth(a.eval(vars)) && truth(b.eval(vars));
                case "or":
                    return truth(a.eval(vars)) || truth(b.eval(vars));
                default:
                    break;
            }
            Object x = a.eval(vars);
            Object y = b.eval(vars);
            switch (op) {
                case "=":
                    // A literal null on the right makes = an is-null test, so a = null is true for
                    // a null a; in SQL a comparison with null is never true.
                    if (b instanceof Lit && ((Lit) b).v == null) {
                        return x == null;
                    }
                    return x != null && y != null && eq(x, y);
                case "!=":
                case "<>":
                    // Likewise != null is an is-not-null test; otherwise != negates eq, so a null
                    // field against 5 gives true, where SQL yields unknown and drops the row.
                    if (b instanceof Lit && ((Lit) b).v == null) {
                        return x != null;
                    }
                    return !eq(x, y);
                case ">":
                    return x != null && y != null && compare(x, y) > 0;
                case "<":
                    return x != null && y != null && compare(x, y) < 0;
                case ">=":
                    return x != null && y != null && compare(x, y) >= 0;
                case "<=":
                    return x != null && y != null && compare(x, y) <= 0;
                case "like":
                    return like(x, y);
                case "not like":
                    return !like(x, y);
                default:
                    return arith(op.charAt(0), x, y);
            }
        }
    }

    /** An expression of one operand. */
    abstract static class Unary extends Expr {
        final Expr a;

        Unary(Expr a) {
            this.a = a;
        }

        @Override
        public void collectVars(java.util.Collection<String> out) {
            a.collectVars(out);
        }
    }

    static final class Not extends Unary {

        Not(Expr a) {
            super(a);
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            // Not of a null operand gives true, because truth(null) is false; in SQL, NOT of
            // unknown stays unknown.
            return !truth(a.eval(vars));
        }
    }

    static final class Neg extends Unary {

        Neg(Expr a) {
            super(a);
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            Object v = a.eval(vars);
            return v instanceof Long ? (Object) (-(Long) v) : (num(v) == null ? null : num(v).negate());
        }
    }

    static final class IsNull extends Unary {
        final boolean not;

        IsNull(Expr a, boolean not) {
            super(a);
            this.not = not;
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            return (a.eval(vars) == null) != not;
        }
    }

    static final class In extends Expr {
        final Expr a;
        final List<Expr> items;
        final boolean not;

        @Override
        public void collectVars(java.util.Collection<String> out) {
            a.collectVars(out);
            for (Expr e : items) {
                e.collectVars(out);
            }
        }

        In(Expr a, List<Expr> items, boolean not) {
            this.a = a;
            this.items = items;
            this.not = not;
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            Object x = a.eval(vars);
            boolean found = false;
            for (Expr e : items) {
                Object y = e.eval(vars);
                if (y instanceof java.util.Collection) {
                    for (Object o : (java.util.Collection<?>) y) {
                        found |= x != null && eq(x, o);
                    }
                } else if (x != null && eq(x, y)) {
                    found = true;
                }
            }
            // With a null left side nothing is found, so not in gives true where SQL yields
            // unknown; an item that evaluates to a collection is searched element by element.
            return found != not;
        }
    }

    static final class Case extends Expr {
        final List<Expr[]> whens = new ArrayList<>();
        Expr otherwise;

        @Override
        public void collectVars(java.util.Collection<String> out) {
            for (Expr[] w : whens) {
                w[0].collectVars(out);
                w[1].collectVars(out);
            }
            if (otherwise != null) {
                otherwise.collectVars(out);
            }
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            for (Expr[] w : whens) {
                if (truth(w[0].eval(vars))) {
                    return w[1].eval(vars);
                }
            }
            return otherwise == null ? null : otherwise.eval(vars);
        }
    }

    static final class Call extends Expr {
        final String fn;
        final List<Expr> args;

        @Override
        public void collectVars(java.util.Collection<String> out) {
            for (Expr e : args) {
                e.collectVars(out);
            }
        }

        Call(String fn, List<Expr> args) {
            this.fn = fn.toLowerCase(Locale.ROOT);
            this.args = args;
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            List<Object> v = new ArrayList<>();
            for (Expr e : args) {
                v.add(e.eval(vars));
            }
            switch (fn) {
                case "concat":
                    StringBuilder sb = new StringBuilder();
                    for (Object o : v) {
                        sb.append(o == null ? "" : o);
                    }
                    return sb.toString();
                case "isnull":
                case "ifnull":
                case "coalesce":
                case "nvl":
                    for (Object o : v) {
                        if (o != null) {
                            return o;
                        }
                    }
                    return null;
                case "abs":
                    return v.get(0) == null ? null : num(v.get(0)).abs();
                case "tostring":
                case "to_char":
                    return v.get(0) == null ? null : v.get(0).toString();
                case "upper":
                    return v.get(0) == null ? null : v.get(0).toString().toUpperCase(Locale.ROOT);
                case "lower":
                    return v.get(0) == null ? null : v.get(0).toString().toLowerCase(Locale.ROOT);
                case "substring":
                case "substr": {
                    String s = String.valueOf(v.get(0));
                    int from = num(v.get(1)).intValue() - 1;
                    int len = v.size() > 2 ? num(v.get(2)).intValue() : s.length();
                    // A null text becomes the string "null" through String.valueOf, so
                    // substring(null, 1, 2) gives "nu" where SQL gives null.
                    return s.substring(Math.max(0, from), Math.min(s.length(), from + len));
                }
                case "len":
                case "length":
                    // Length of null gives 0 here, where SQL gives null.
                    return v.get(0) == null ? 0 : v.get(0).toString().length();
                default:
                    throw new IllegalArgumentException("function not supported: " + fn);
            }
        }
    }

    // ------------------------------------------------------------------ parser

    static final class Parser {
        final String s;
        final Object[] params;
        int pos;
        int param;

        Parser(String s, Object[] params) {
            this.s = s;
            this.params = params;
        }

        void skipWs() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean word(String w) {
            skipWs();
            int end = pos + w.length();
            if (end <= s.length() && s.substring(pos, end).equalsIgnoreCase(w)
                    && (end == s.length() || !Character.isJavaIdentifierPart(s.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        boolean sym(String w) {
            skipWs();
            if (s.startsWith(w, pos)) {
                pos += w.length();
                return true;
            }
            return false;
        }

        Expr parseOr() {
            Expr e = parseAnd();
            while (word("or")) {
                e = new Bin("or", e, parseAnd());
            }
            return e;
        }

        Expr parseAnd() {
            Expr e = parseNot();
            while (word("and")) {
                e = new Bin("and", e, parseNot());
            }
            return e;
        }

        Expr parseNot() {
            if (word("not")) {
                return new Not(parseNot());
            }
            return parseCmp();
        }

        Expr parseCmp() {
            Expr e = parseAdd();
            while (true) {
                if (word("is")) {
                    boolean not = word("not");
                    if (!word("null")) {
                        throw new IllegalArgumentException("expected null in: " + s);
                    }
                    e = new IsNull(e, not);
                    continue;
                }
                int save = pos;
                boolean not = word("not");
                if (word("in")) {
                    e = new In(e, parseList(), not);
                    continue;
                }
                if (word("like")) {
                    e = new Bin(not ? "not like" : "like", e, parseAdd());
                    continue;
                }
                pos = save;
                String op = null;
                for (String o : new String[] {"<>", "!=", ">=", "<=", "==", "=", ">", "<"}) {
                    if (sym(o)) {
                        op = "==".equals(o) ? "=" : o;
                        break;
                    }
                }
                if (op == null) {
                    return e;
                }
                e = new Bin(op, e, parseAdd());
            }
        }

        List<Expr> parseList() {
            if (!sym("(")) {
                List<Expr> one = new ArrayList<>();
                one.add(parsePrimary());
                return one;
            }
            List<Expr> items = new ArrayList<>();
            if (sym(")")) {
                return items;
            }
            do {
                items.add(parseOr());
            } while (sym(","));
            if (!sym(")")) {
                throw new IllegalArgumentException("expected ) in: " + s);
            }
            return items;
        }

        Expr parseAdd() {
            Expr e = parseMul();
            while (true) {
                skipWs();
                if (sym("+")) {
                    e = new Bin("+", e, parseMul());
                } else if (pos < s.length() && s.charAt(pos) == '-' && !s.startsWith("--", pos)) {
                    pos++;
                    e = new Bin("-", e, parseMul());
                } else {
                    return e;
                }
            }
        }

        Expr parseMul() {
            Expr e = parseUnary();
            while (true) {
                if (sym("*")) {
                    e = new Bin("*", e, parseUnary());
                } else if (sym("/")) {
                    e = new Bin("/", e, parseUnary());
                } else if (sym("%")) {
                    e = new Bin("%", e, parseUnary());
                } else {
                    return e;
                }
            }
        }

        Expr parseUnary() {
            if (sym("-")) {
                return new Neg(parseUnary());
            }
            return parsePrimary();
        }

        Expr parsePrimary() {
            skipWs();
            if (pos >= s.length()) {
                throw new IllegalArgumentException("unexpected end of: " + s);
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Expr e = parseOr();
                if (!sym(")")) {
                    throw new IllegalArgumentException("expected ) in: " + s);
                }
                return e;
            }
            if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (pos < s.length()) {
                    char d = s.charAt(pos++);
                    if (d == '\'') {
                        if (pos < s.length() && s.charAt(pos) == '\'') {
                            sb.append('\'');
                            pos++;
                        } else {
                            return new Lit(sb.toString());
                        }
                    } else {
                        sb.append(d);
                    }
                }
                throw new IllegalArgumentException("unclosed quote in: " + s);
            }
            if (c == '?') {
                pos++;
                return new Lit(params[param++]);
            }
            if (Character.isDigit(c) || c == '.') {
                int st = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                String n = s.substring(st, pos);
                if (pos < s.length() && (s.charAt(pos) == 'L' || s.charAt(pos) == 'l')) {
                    pos++;
                }
                return new Lit(n.contains(".") ? (Object) new BigDecimal(n) : (Object) Long.valueOf(n));
            }
            if (word("null")) {
                return new Lit(null);
            }
            if (word("true")) {
                return new Lit(Boolean.TRUE);
            }
            if (word("false")) {
                return new Lit(Boolean.FALSE);
            }
            if (word("case")) {
                Case k = new Case();
                while (word("when")) {
                    Expr cond = parseOr();
                    if (!word("then")) {
                        throw new IllegalArgumentException("expected then in: " + s);
                    }
                    k.whens.add(new Expr[] {cond, parseOr()});
                }
                if (word("else")) {
                    k.otherwise = parseOr();
                }
                if (!word("end")) {
                    throw new IllegalArgumentException("expected end in: " + s);
                }
                return k;
            }
            int st = pos;
            while (pos < s.length() && (Character.isJavaIdentifierPart(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            if (st == pos) {
                throw new IllegalArgumentException("unexpected '" + c + "' in: " + s);
            }
            String name = s.substring(st, pos);
            if (sym("(")) {
                List<Expr> args = new ArrayList<>();
                if (!sym(")")) {
                    do {
                        args.add(parseOr());
                    } while (sym(","));
                    if (!sym(")")) {
                        throw new IllegalArgumentException("expected ) in: " + s);
                    }
                }
                return new Call(name, args);
            }
            return new Var(name);
        }
    }
}
