/*
 * Stand-in support (not part of the host's API): runs queries on the store. A record is
 * flattened into one row per innermost entry row that the selected, filtered or ordered paths
 * reach (sibling entries give their cross product, an empty entry one row with nulls), filters
 * are evaluated per row, and the select list is computed per row.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/**
 * Answers loads and select queries from the records that Store.all gives. load keeps a record once
 * if any of its flattened rows passes the filters, while rows keeps every passing flattened row.
 * rows then sorts them by the order-by paths, ascending unless the word after a path is desc, and
 * stops at top rows when top is above zero. The paths to expand come from the filters, the select
 * expressions and the order-by list, so a path that none of them uses never multiplies rows. Join
 * filters are checked after the plain ones by a depth-first search over the joined entity's
 * flattened rows, and the first complete match ends the search. A select column of type Long that
 * names a field gives 0 instead of null. A leading entity name that is not itself a property of
 * the record is dropped from a path before lookup.
 */
public final class Query {

    private Query() {
    }

    /** One flattened row: the record and the entry rows it stands on, by path prefix. */
    public static class Ctx {
        final Map<String, DynamicObject> bound = new HashMap<>();
        final String entity;

        Ctx(String entity) {
            this.entity = entity;
        }

        Ctx with(String prefix, DynamicObject row) {
            Ctx c = new Ctx(entity);
            c.bound.putAll(bound);
            c.bound.put(prefix, row);
            return c;
        }

        public DynamicObject root() {
            return bound.get("");
        }

        /** The value at a path; a referenced record is given as its pk. */
        public Object value(String path) {
            Object v = raw(path);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            return v;
        }

        Object raw(String path) {
            if (path.startsWith(entity + ".") && root().getDynamicObjectType().getProperty(entity) == null) {
                path = path.substring(entity.length() + 1);
            }
            String best = "";
            for (String p : bound.keySet()) {
                if (p.length() > best.length() && path.startsWith(p + ".")) {
                    best = p;
                }
            }
            DynamicObject o = bound.get(best);
            if (o == null) {
                return null;
            }
            return o.get(best.isEmpty() ? path : path.substring(best.length() + 1));
        }

        public Function<String, Object> resolver() {
            return this::value;
        }
    }

    /** The collection-valued path prefixes that the paths pass through, parents first. */
    static List<String> expansions(DynamicObjectType type, String entity, Collection<String> paths) {
        Set<String> out = new LinkedHashSet<>();
        for (String path : paths) {
            String[] seg = path.split("\\.");
            DynamicObjectType t = type;
            StringBuilder prefix = new StringBuilder();
            int start = seg.length > 1 && seg[0].equals(entity) && type.getProperty(entity) == null ? 1 : 0;
            for (int i = start; i < seg.length - 1 && t != null; i++) {
                DynamicProperty p = t.getProperty(seg[i]);
                if (p == null) {
                    break;
                }
                if (prefix.length() > 0) {
                    prefix.append('.');
                }
                prefix.append(seg[i]);
                if (p.isCollection()) {
                    out.add(prefix.toString());
                    t = p.getItemType();
                } else if (p.isReference()) {
                    t = Metadata.entityType(p.getRefEntity());
                } else {
                    break;
                }
            }
        }
        List<String> sorted = new ArrayList<>(out);
        sorted.sort(Comparator.comparingInt(s -> s.split("\\.").length));
        return sorted;
    }

    /** The flattened rows of one record. */
    public static List<Ctx> flatten(DynamicObject record, String entity, Collection<String> paths) {
        List<Ctx> rows = new ArrayList<>();
        Ctx root = new Ctx(entity);
        root.bound.put("", record);
        rows.add(root);
        for (String exp : expansions(record.getDynamicObjectType(), entity, paths)) {
            List<Ctx> next = new ArrayList<>();
            for (Ctx c : rows) {
                Object coll = c.raw(exp);
                if (coll instanceof DynamicObjectCollection && !((DynamicObjectCollection) coll).isEmpty()) {
                    for (DynamicObject row : (DynamicObjectCollection) coll) {
                        next.add(c.with(exp, row));
                    }
                } else {
                    next.add(c.with(exp, null));
                }
            }
            rows = next;
        }
        return rows;
    }

    public static Set<String> paths(QFilter[] filters) {
        Set<String> out = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(out);
                }
            }
        }
        return out;
    }

    public static boolean test(Ctx c, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        List<QFilter> joins = new ArrayList<>();
        for (QFilter f : filters) {
            if (f == null) {
                continue;
            }
            if (f.isJoin()) {
                joins.add(f);
            } else if (!f.test(c.resolver())) {
                return false;
            }
        }
        return joins.isEmpty() || joinExists(c, joins, 0);
    }

    /**
     * join(left, "entity.path"[, filter]): some row of that entity has path equal to left's
     * value and passes the filter; later joins may read the joined row as "entity.x". When left
     * already names that entity ("e.id" to "e.entry.id"), the record is joined to its own rows.
     */
    private static boolean joinExists(Ctx c, List<QFilter> joins, int i) {
        if (i == joins.size()) {
            return true;
        }
        QFilter j = joins.get(i);
        Object left = c.value(j.getProperty());
        String right = j.getJoinRight();
        String entity = right.substring(0, right.indexOf('.'));
        List<String> paths = new ArrayList<>();
        paths.add(right);
        QFilter[] where = j.getJoinFilter() == null ? new QFilter[0] : new QFilter[] {j.getJoinFilter()};
        paths.addAll(paths(where));
        boolean own = j.getProperty().startsWith(entity + ".");
        for (DynamicObject rec : Store.all(entity)) {
            for (Ctx r : flatten(rec, entity, paths)) {
                Object key = own ? rec.getPkValue() : r.value(right);
                if (left != null && Expr.eq(left, key) && test(r, where)) {
                    String joinedPrefix = entity + ".";
                    Ctx joined = new Ctx(c.entity) {
                        @Override
                        public Object value(String path) {
                            return path.startsWith(joinedPrefix) ? r.value(path) : c.value(path);
                        }
                    };
                    joined.bound.putAll(c.bound);
                    if (joinExists(joined, joins, i + 1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The records of the entity that have at least one row passing the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        Set<String> paths = paths(filters);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject rec : Store.all(entity)) {
            for (Ctx c : flatten(rec, entity, paths)) {
                if (test(c, filters)) {
                    out.add(rec);
                    break;
                }
            }
        }
        return out;
    }

    /** A parsed select list. */
    public static final class Select {
        public final List<String> aliases = new ArrayList<>();
        public final List<Expr> exprs = new ArrayList<>();
        public final List<Class<?>> types = new ArrayList<>();
    }

    public static Select select(String entity, String selectList) {
        Select s = new Select();
        DynamicObjectType type = Metadata.entityType(entity);
        for (String item : Expr.splitTop(selectList == null || selectList.trim().isEmpty() ? "id" : selectList)) {
            String[] ea = Expr.splitAlias(item);
            Expr e = Expr.parse(ea[0]);
            s.aliases.add(ea[1]);
            s.exprs.add(e);
            s.types.add(e.fieldName() == null ? literalType(e) : pathType(type, entity, e.fieldName()));
        }
        return s;
    }

    private static Class<?> literalType(Expr e) {
        Object v = e.eval(n -> null);
        return v == null ? String.class : v.getClass();
    }

    /** The Java type of the value at a path; a reference gives its pk (Long). */
    public static Class<?> pathType(DynamicObjectType type, String entity, String path) {
        String[] seg = path.split("\\.");
        DynamicObjectType t = type;
        int start = seg.length > 1 && seg[0].equals(entity) && type.getProperty(entity) == null ? 1 : 0;
        for (int i = start; i < seg.length && t != null; i++) {
            DynamicProperty p = t.getProperty(seg[i]);
            if (p == null && seg[i].endsWith("_id")) {
                return Long.class;
            }
            if (p == null) {
                return Object.class;
            }
            if (i == seg.length - 1) {
                return kindType(p.getKind());
            }
            t = p.isCollection() ? p.getItemType() : p.isReference() ? Metadata.entityType(p.getRefEntity()) : null;
        }
        return Object.class;
    }

    static Class<?> kindType(String kind) {
        switch (kind) {
            case "long":
            case "basedata":
                return Long.class;
            case "integer":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "text":
            case "combo":
                return String.class;
            default:
                return Object.class;
        }
    }

    /** Rows of values in select-list order, filtered and sorted. */
    public static List<Object[]> rows(String entity, Select s, QFilter[] filters, String orderBy, int top) {
        Set<String> paths = paths(filters);
        for (Expr e : s.exprs) {
            e.collectVars(paths);
        }
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : Expr.splitTop(orderBy)) {
                String[] parts = o.trim().split("\\s+");
                order.add(new String[] {parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
                paths.add(parts[0]);
            }
        }
        List<Ctx> matched = new ArrayList<>();
        for (DynamicObject rec : Store.all(entity)) {
            for (Ctx c : flatten(rec, entity, paths)) {
                if (test(c, filters)) {
                    matched.add(c);
                }
            }
        }
        if (!order.isEmpty()) {
            matched.sort((a, b) -> {
                for (String[] o : order) {
                    Object x = a.value(o[0]);
                    Object y = b.value(o[0]);
                    int r = Expr.compare(x, y);
                    if (r != 0) {
                        return "desc".equals(o[1]) ? -r : r;
                    }
                }
                return 0;
            });
        }
        List<Object[]> out = new ArrayList<>();
        for (Ctx c : matched) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            Object[] row = new Object[s.exprs.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = s.exprs.get(i).eval(c.resolver());
                if (row[i] == null && s.types.get(i) == Long.class && s.exprs.get(i).fieldName() != null) {
                    row[i] = 0L;
                }
            }
            out.add(row);
        }
        return out;
    }

    /** The rows as plain objects whose properties are the select list's aliases. */
    public static DynamicObjectCollection collection(String entity, Select s, List<Object[]> rows) {
        DynamicObjectType t = new DynamicObjectType(entity);
        for (int i = 0; i < s.aliases.size(); i++) {
            t.addFor(s.aliases.get(i), null);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        for (Object[] r : rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < r.length; i++) {
                o.set(s.aliases.get(i), r[i]);
            }
            out.add(o);
        }
        return out;
    }
}
