/*
 * Host stand-in: the model of a form: one record of the form's entity type (new or loaded from
 * the store), its entries and sub-entries (a sub-entry is the one of its parent entry's current
 * row), value conversion, and change events to the form's listeners. Values set between
 * beginInit() and endInit() fire no events; setValue fires only on a real change.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.stub.Store;

public class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private DynamicObject data;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean changed;
    private final List<String> changeDesc = new ArrayList<>();
    private boolean loaded;

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener l) {
        listeners.add(l);
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        currentRows.clear();
        changed = false;
        loaded = true;
    }

    @Override
    public void load(Object pk) {
        DynamicObject o = Store.get(type.getName(), pk);
        data = o == null ? new DynamicObject(type) : o;
        if (o == null) {
            // a form shown for a record its own entity does not store keeps the pk as its id
            data.set("id", pk);
        }
        currentRows.clear();
        changed = false;
        loaded = true;
    }

    /** Replaces the record (the form opens on it). */
    public void setDataEntity(DynamicObject obj) {
        data = obj;
        currentRows.clear();
    }

    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * In this stub includeEntry is ignored, so both overloads return the same record, entries
     * included. In the host the argument decides whether entry data is included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The path of entry keys from the header down to the entry that holds the field. */
    private List<DynamicProperty> entryPath(String key) {
        List<DynamicProperty> path = new ArrayList<>();
        return find(type, key, path) ? path : null;
    }

    private static boolean find(DynamicObjectType t, String key, List<DynamicProperty> path) {
        if (t.getProperty(key) != null && !"id".equals(key) || "id".equals(key) && path.isEmpty()) {
            return true;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if ("entry".equals(dp.getKind())) {
                path.add(dp);
                if (find(dp.getItemType(), key, path)) {
                    return true;
                }
                path.remove(path.size() - 1);
            }
        }
        return false;
    }

    /** The entry key that holds the field, or null for a header field. */
    public String entryOf(String key) {
        List<DynamicProperty> path = entryPath(key);
        return path == null || path.isEmpty() ? null : path.get(path.size() - 1).getName();
    }

    public DynamicProperty property(String key) {
        List<DynamicProperty> path = entryPath(key);
        if (path == null) {
            return null;
        }
        DynamicObjectType t = path.isEmpty() ? type : path.get(path.size() - 1).getItemType();
        return t.getProperty(key);
    }

    /** The object that holds a field: the record, or the row of its entry. */
    private DynamicObject holder(String key, int row) {
        List<DynamicProperty> path = entryPath(key);
        if (path == null) {
            return null;
        }
        if (path.isEmpty()) {
            return data;
        }
        String entry = path.get(path.size() - 1).getName();
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (rows == null) {
            return null;
        }
        int r = row == Integer.MIN_VALUE ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, Integer.MIN_VALUE);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject h = holder(key, row);
        if (h == null) {
            return null;
        }
        DynamicProperty p = h.getDynamicObjectType().getProperty(key);
        if (p != null && p.isCollection() && !"entry".equals(p.getKind())) {
            return h.getDynamicObjectCollection(key);
        }
        return h.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, Integer.MIN_VALUE);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        int r = entry == null ? 0 : (row == Integer.MIN_VALUE ? getEntryCurrentRowIndex(entry) : row);
        DynamicObject h = holder(key, entry == null ? 0 : r);
        if (h == null) {
            return;
        }
        DynamicProperty p = h.getDynamicObjectType().getProperty(key);
        Object v = value;
        if (p != null && p.isReference() && v != null && !(v instanceof DynamicObject)) {
            v = !Store.textPk(p.getRefEntity()) && Store.pk(v) == 0 ? null : Store.loadReference(p.getRefEntity(), v);
        } else if (p != null && "mulbasedata".equals(p.getKind())) {
            v = toMulBasedata(p, h, value);
        }
        Object old = h.get(key);
        if (p != null) {
            v = DynamicObject.convert(p, v);
        }
        if (sameValue(old, v)) {
            return;
        }
        h.set(key, v);
        changed = true;
        changeDesc.add(key);
        if (initDepth == 0) {
            ChangeData cd = new ChangeData(entry == null ? 0 : r, h, old, v);
            PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {cd});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(args);
            }
        }
    }

    private DynamicObjectCollection toMulBasedata(DynamicProperty p, DynamicObject h, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), h);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject o : (DynamicObjectCollection) value) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", o.getDynamicObjectType().getProperty("fbasedataid") != null ? o.get("fbasedataid") : o);
            }
        } else if (value instanceof Object[] || value instanceof java.util.Collection) {
            Iterable<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (java.util.Collection<?>) value;
            for (Object o : items) {
                rows.addNew().set("fbasedataid", o instanceof DynamicObject ? o : Store.loadReference(p.getRefEntity(), o));
            }
        }
        return rows;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
            Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
            return Objects.equals(x, y);
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return false;
        }
        return Objects.equals(a, b);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, Integer.MIN_VALUE);
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        DynamicProperty p = property(key);
        Object pk = null;
        if (p != null && p.isReference()) {
            for (DynamicObject o : Store.all(p.getRefEntity())) {
                if (number != null && number.equals(o.getString("number"))) {
                    pk = o.getPkValue();
                    break;
                }
            }
        }
        setValue(key, pk, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        List<DynamicProperty> path = entryPath(entryKey);
        if (path == null) {
            return null;
        }
        DynamicObject owner = data;
        for (DynamicProperty p : path) {
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(p.getName());
            int r = getEntryCurrentRowIndex(p.getName());
            if (r < 0 || r >= rows.size()) {
                return new DynamicObjectCollection(p.getItemType().getProperty(entryKey).getItemType(), null);
            }
            owner = rows.get(r);
        }
        return owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows != null && row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        if (r != null) {
            return r;
        }
        return getEntryRowCountQuiet(entryKey) > 0 ? 0 : -1;
    }

    private int getEntryRowCountQuiet(String entryKey) {
        List<DynamicProperty> path = entryPath(entryKey);
        if (path == null) {
            return 0;
        }
        if (path.isEmpty()) {
            DynamicObjectCollection c = data.getDynamicObjectCollection(entryKey);
            return c == null ? 0 : c.size();
        }
        DynamicObjectCollection c = getEntryEntity(entryKey);
        return c == null ? 0 : c.size();
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    private IDataEntityProperty entryProp(String entryKey) {
        List<DynamicProperty> path = entryPath(entryKey);
        DynamicObjectType t = path == null || path.isEmpty() ? type : path.get(path.size() - 1).getItemType();
        return t.getProperty(entryKey);
    }

    private int insertRow(String entryKey, int index, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject r = row != null ? row : new DynamicObject(rows.getDynamicObjectType());
        r.setParent(rows);
        int at = index < 0 || index > rows.size() ? rows.size() : index;
        rows.add(at, r);
        renumber(rows);
        changed = true;
        currentRows.put(entryKey, at);
        if (initDepth == 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), new RowDataEntity[] {new RowDataEntity(at, r)});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterAddRow(args);
            }
        }
        return at;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertRow(entryKey, -1, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        return insertRow(entryKey, -1, row);
    }

    @Override
    public int createNewEntryRow(String entryKey, int index, DynamicObject row) {
        return insertRow(entryKey, index, row);
    }

    @Override
    public int insertEntryRow(String entryKey, int index) {
        return insertRow(entryKey, index, null);
    }

    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = insertRow(entryKey, row + 1 + i, null);
        }
        return out;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = insertRow(entryKey, -1, null);
        }
        return out;
    }

    /** Adds one row per row of the setter; basedata cells are pks. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] out = new int[setter.getRows().size()];
        beginInit();
        try {
            for (int i = 0; i < out.length; i++) {
                out[i] = insertRow(entryKey, -1, null);
                Object[] values = setter.getRows().get(i);
                for (int c = 0; c < values.length && c < setter.getFields().size(); c++) {
                    setValue(setter.getFields().get(c), values[c], out[i]);
                }
            }
        } finally {
            endInit();
        }
        return out;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection c = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < c.size()) {
                c.remove(sorted[i]);
            }
        }
        renumber(c);
        changed = true;
        currentRows.put(entryKey, c.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entryKey), c.size() - 1));
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(entryProp(entryKey), sorted);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterDeleteRow(args);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection c = getEntryEntity(entryKey);
        if (c != null && !c.isEmpty()) {
            c.clear();
            changed = true;
        }
        currentRows.remove(entryKey);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean isInitialized() {
        return initDepth == 0;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changeDesc.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        List<String> out = new ArrayList<>();
        for (String k : changeDesc) {
            DynamicProperty p = property(k);
            String entry = entryOf(k);
            boolean biz = p == null || (entry == null ? data.getDataEntityState().isBizChanged(p.getOrdinal())
                : getEntryEntity(entry).stream().anyMatch(r -> r.getDataEntityState().isBizChanged(p.getOrdinal())));
            if (biz && !out.contains(k)) {
                out.add(k);
            }
        }
        return String.join(",", out);
    }

    @Override
    public boolean isDataLoaded() {
        return loaded;
    }

    @Override
    public void updateCache() {
        // the model is the cache
    }
}
