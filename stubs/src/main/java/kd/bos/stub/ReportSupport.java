/*
 * Stand-in support (not part of the host's API): the search of a report form. search() builds
 * the filter from the form's header fields, asks the form plug-ins' verifyQuery, calls their
 * beforeQuery, runs the list data plug-in named in the metadata ("query"), takes its columns,
 * turns the DataSet into the list's rows (every DataSet field plus every column) and hands them
 * to processRowData; the query's message is shown. A metadata flag "searchOnOpen" searches right after the form opens.
 * A report with a tree data plug-in ("tree") rebuilds its tree on each search; clicking a node
 * searches the list with the node's id.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportSupport {

    private final FormView view;
    private ReportQueryParam queryParam = new ReportQueryParam();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private AbstractReportListDataPlugin dataPlugin;
    private Object selectedObj;
    private List<kd.bos.entity.tree.TreeNode> treeNodes = new ArrayList<>();

    ReportSupport(FormView view) {
        this.view = view;
        if (view.getFormShowParameter() instanceof ReportShowParameter
                && ((ReportShowParameter) view.getFormShowParameter()).getQueryParam() != null) {
            queryParam = ((ReportShowParameter) view.getFormShowParameter()).getQueryParam();
        }
    }

    void opened() {
        for (AbstractReportFormPlugin p : formPlugins()) {
            p.initDefaultQueryParam(queryParam);
        }
        if (Boolean.TRUE.equals(Metadata.of(view.getFormId()).get("searchOnOpen"))) {
            search();
        }
    }

    Control createControl(String key) {
        if ("reportlistap".equals(key)) {
            return new ReportList();
        }
        if ("reportfilterap".equals(key)) {
            return new ReportFilter();
        }
        return null;
    }

    private List<AbstractReportFormPlugin> formPlugins() {
        List<AbstractReportFormPlugin> out = new ArrayList<>();
        for (Object p : view.getPlugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                out.add((AbstractReportFormPlugin) p);
            }
        }
        return out;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public AbstractReportListDataPlugin getDataPlugin() {
        return dataPlugin;
    }

    /** The filter from the form's header fields (a boolean is never null). */
    private FilterInfo filter() {
        FilterInfo f = new FilterInfo();
        DynamicObject data = view.getModel().getDataEntity();
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if ("mulbasedata".equals(dp.getKind())) {
                DynamicObjectCollection items = new DynamicObjectCollection();
                for (DynamicObject row : data.getDynamicObjectCollection(p.getName())) {
                    items.add(row.getDynamicObject("fbasedataid"));
                }
                f.addFilterItem(p.getName(), items);
            } else if (!"entry".equals(dp.getKind()) && !"id".equals(p.getName())) {
                f.addFilterItem(p.getName(), data.get(p.getName()));
            }
        }
        f.getHeadFilters().addAll(queryParam.getFilter().getHeadFilters());
        return f;
    }

    public List<kd.bos.entity.tree.TreeNode> getTreeNodes() {
        return treeNodes;
    }

    /** Clicks node n of the report's tree: the list is searched with the node's id. */
    public void clickNode(int n) {
        search(treeNodes.get(n).getId());
    }

    private void buildTree() throws Throwable {
        String cls = Metadata.str(view.getFormId(), "tree", null);
        if (cls == null) {
            return;
        }
        kd.bos.entity.report.AbstractReportTreeDataPlugin tree = (kd.bos.entity.report.AbstractReportTreeDataPlugin)
            Class.forName(cls).getDeclaredConstructor().newInstance();
        treeNodes = tree.query(queryParam, null);
        List<String> ids = new ArrayList<>();
        for (kd.bos.entity.tree.TreeNode n : treeNodes) {
            ids.add(n.getId());
        }
        for (int i = 0; i < treeNodes.size(); i++) {
            int parent = ids.indexOf(treeNodes.get(i).getParentid());
            Screen.log("[" + view.getFormId() + "] tree[" + i + "] " + treeNodes.get(i).getText() + " under "
                + (parent < 0 ? treeNodes.get(i).getParentid() : "tree[" + parent + "]"));
        }
    }

    /** Searches with the node (or object) a tree click selected. */
    public void search(Object selected) {
        selectedObj = selected;
        doSearch();
    }

    public void search() {
        search(null);
    }

    private void doSearch() {
        queryParam.setFilter(filter());
        for (AbstractReportFormPlugin p : formPlugins()) {
            if (!p.verifyQuery(queryParam)) {
                return;
            }
        }
        for (AbstractReportFormPlugin p : formPlugins()) {
            p.beforeQuery(queryParam);
        }
        String cls = Metadata.str(view.getFormId(), "query", null);
        if (cls == null) {
            return;
        }
        try {
            if (selectedObj == null) {
                buildTree();
            }
            dataPlugin = (AbstractReportListDataPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
            dataPlugin.setQueryParam(queryParam);
            DataSet ds = dataPlugin.query(queryParam, selectedObj);
            List<AbstractReportColumn> metaColumns = new ArrayList<>();
            for (String c : Metadata.list(view.getFormId(), "columns")) {
                metaColumns.add(column(c));
            }
            columns = dataPlugin.getColumns(metaColumns);
            rows = toRows(ds, columns);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        for (AbstractReportFormPlugin p : formPlugins()) {
            p.processRowData("reportlistap", rows, queryParam);
        }
        styleCells();
        for (AbstractReportFormPlugin p : formPlugins()) {
            p.afterQuery(queryParam);
        }
        Screen.log("[" + view.getFormId() + "] report rows: " + rows.size());
        if (queryParam.getMessage() != null && !queryParam.getMessage().isEmpty()) {
            Screen.log("[" + view.getFormId() + "] report message: " + queryParam.getMessage());
        }
        for (String merged : ReportMerge.apply(formPlugins(), columns, rows)) {
            Screen.log("[" + view.getFormId() + "] merged " + merged);
        }
    }

    /** A metadata column: "key", or "groupKey:childKey,childKey" for a column group. */
    private static AbstractReportColumn column(String c) {
        int colon = c.indexOf(':');
        if (colon < 0) {
            ReportColumn rc = new ReportColumn();
            rc.setFieldKey(c.trim());
            return rc;
        }
        ReportColumnGroup g = new ReportColumnGroup();
        g.setFieldKey(c.substring(0, colon).trim());
        for (String child : c.substring(colon + 1).split(",")) {
            g.getChildren().add(column(child));
        }
        return g;
    }

    /** The form plug-ins' cell style rules, applied to the rows whose values meet their conditions. */
    private void styleCells() {
        List<kd.bos.report.events.CellStyleRule> rules = new ArrayList<>();
        for (AbstractReportFormPlugin p : formPlugins()) {
            p.setCellStyleRules(rules);
        }
        for (int r = 0; r < rows.size() && !rules.isEmpty(); r++) {
            java.util.Map<String, List<String>> byColor = new java.util.TreeMap<>();
            for (kd.bos.report.events.CellStyleRule rule : rules) {
                if (Expr.truth(Expr.parse(rule.getCondition()).eval(rows.get(r)::get))) {
                    byColor.computeIfAbsent(rule.getForeColor(), k -> new ArrayList<>()).add(rule.getFieldKey());
                }
            }
            for (java.util.Map.Entry<String, List<String>> e : byColor.entrySet()) {
                java.util.Collections.sort(e.getValue());
                Screen.log("[" + view.getFormId() + "] report[" + r + "] font " + e.getKey() + ": " + e.getValue());
            }
        }
    }

    private static void columnKeys(List<AbstractReportColumn> cols, List<String> out) {
        for (AbstractReportColumn c : cols) {
            if (c instanceof ReportColumn) {
                out.add(((ReportColumn) c).getFieldKey());
            } else if (c instanceof ReportColumnGroup) {
                columnKeys(((ReportColumnGroup) c).getChildren(), out);
            }
        }
    }

    private static DynamicObjectCollection toRows(DataSet ds, List<AbstractReportColumn> cols) {
        DynamicObjectType t = new DynamicObjectType("reportrow");
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        if (ds == null) {
            return out;
        }
        Field[] fields = ds.getRowMeta().getFields();
        for (Field f : fields) {
            t.addFor(f.getAlias(), null);
        }
        List<String> keys = new ArrayList<>();
        columnKeys(cols, keys);
        for (String k : keys) {
            t.addFor(k, null);
        }
        while (ds.hasNext()) {
            Row r = ds.next();
            DynamicObject o = new DynamicObject(t);
            for (Field f : fields) {
                o.set(f.getAlias(), r.get(f.getAlias()));
            }
            out.add(o);
        }
        return out;
    }

    /** Exports the report list: the plug-ins give the file name and the merge rules, which are shown. */
    public void export() {
        kd.bos.report.events.ReportExportInitializeEvent e = new kd.bos.report.events.ReportExportInitializeEvent(view);
        for (AbstractReportFormPlugin p : formPlugins()) {
            p.exportInitialize(e);
        }
        List<String> names = new ArrayList<>();
        for (AbstractReportFormPlugin p : formPlugins()) {
            p.setExcelName(names);
        }
        Screen.log("[" + view.getFormId() + "] exported " + rows.size() + " rows"
            + (names.isEmpty() ? "" : " as " + String.join(",", names)) + ", merge rules " + e.getMergeColumnRules());
    }
}
