/*
 * Stand-in support (not part of the host's API): a shown form. It creates the plug-ins named in
 * the form's metadata, fires their events in the host's order, holds the model, controls, page
 * cache and child forms, performs what a user does (the runner's actions) and records on the
 * Screen what the user would see. One class serves bill, list, report and plain forms.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.report.IReportView;

public class FormView implements IListView, IReportView {

    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.report.", "kd.bos.report.filter.", "kd.bos.list."};

    private final FormShowParameter param;
    private final String formId;
    private final String entity;
    private final String kind;
    private final FormView parent;
    private final List<Object> plugins = new ArrayList<>();
    private final AbstractFormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, List<ClickListener>> clickListeners = new LinkedHashMap<>();
    private final Map<String, List<ItemClickListener>> itemClickListeners = new LinkedHashMap<>();
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    private final Map<String, MessageBoxOptions> confirmOptions = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ReportSupport report;
    private final List<kd.bos.filter.CommonFilterColumn> filterColumns = new ArrayList<>();
    private CloseCallBack pendingF7CallBack;
    private OperationStatus status;
    private Object returnData;
    private boolean closed;

    private FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        this.formId = param.getFormId();
        boolean list = param instanceof ListShowParameter && !Metadata.exists(formId + "_list");
        this.kind = list ? "list" : Metadata.str(formId, "type", "form");
        this.entity = list ? (((ListShowParameter) param).getBillFormId() != null
            ? ((ListShowParameter) param).getBillFormId() : formId) : Metadata.entityOf(formId);
        this.model = new AbstractFormDataModel(Metadata.entityType(list ? entity : formId));
        this.status = param.getStatus();
        this.report = "report".equals(kind) ? new ReportSupport(this) : null;
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
    }

    /** Opens a form as the host does; null when a plug-in cancelled the opening. */
    public static FormView open(FormShowParameter param, FormView parent) {
        FormView v = new FormView(param, parent);
        return v.start() ? v : null;
    }

    /** Opens a form with no opener, as a user does from the menu. */
    public static FormView open(String formId) {
        FormShowParameter p = Metadata.str(formId, "type", "form").equals("bill") ? new kd.bos.bill.BillShowParameter()
            : new FormShowParameter();
        p.setFormId(formId);
        return open(p, null);
    }

    /**
     * Makes the view and fires the events that come after preOpenForm, for tests behind a check
     * in preOpenForm that always cancels the opening (the licence). Only tests reach it.
     */
    static FormView openAfterPreOpen(FormShowParameter param, FormView parent) {
        FormView v = new FormView(param, parent);
        v.start(false);
        return v;
    }

    private boolean start() {
        return start(true);
    }

    private boolean start(boolean preOpen) {
        List<String> names = "list".equals(kind) ? Metadata.list(entity, "listPlugins") : Metadata.list(formId, "plugins");
        for (String n : names) {
            try {
                Object p = Class.forName(n).getDeclaredConstructor().newInstance();
                if (p instanceof AbstractFormPlugin) {
                    ((AbstractFormPlugin) p).setView(this);
                }
                if (p instanceof IDataModelChangeListener) {
                    model.addDataModelChangeListener((IDataModelChangeListener) p);
                }
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + n + " of " + formId + ": " + e, e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        if (preOpen) {
            fire(p -> p.preOpenForm(pre));
        }
        if (pre.isCancel()) {
            Screen.log("[" + formId + "] not opened: " + pre.getCancelMessage());
            return false;
        }
        VIEWS.put(getPageId(), this);
        fire(p -> p.initialize());
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        if ("list".equals(kind)) {
            initList();
        }
        Object pk = param instanceof BaseShowParameter ? ((BaseShowParameter) param).getPkId() : null;
        if (pk != null && !"list".equals(kind)) {
            model.load(pk);
            if (status == OperationStatus.ADDNEW) {
                status = OperationStatus.EDIT;
            }
            for (Object p : plugins) {
                if (p instanceof AbstractBillPlugIn) {
                    ((AbstractBillPlugIn) p).afterLoadData(e);
                }
            }
        } else {
            model.createNewData();
            for (String entry : Metadata.list(entity, "defaultRows")) {
                model.createNewEntryRow(entry);
            }
            for (Map.Entry<String, Object> d : Metadata.map(formId, "defaults").entrySet()) {
                model.getDataEntity().set(d.getKey(), defaultValue(d.getKey(), d.getValue()));
            }
            model.setDataChanged(false);
            fire(p -> p.afterCreateNewData(e));
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        if (report != null) {
            report.opened();
        }
        return true;
    }

    /** A default of a basedata field is a pk, or "@user" / "@org": the current user / org. */
    private Object defaultValue(String key, Object v) {
        DynamicProperty p = model.property(key);
        if (p == null || !p.isReference() || v == null) {
            return v;
        }
        Object pk = "@user".equals(v) ? kd.bos.context.RequestContext.get().getCurrUserId()
            : "@org".equals(v) ? kd.bos.context.RequestContext.get().getOrgId() : v;
        return Store.loadReference(p.getRefEntity(), pk);
    }

    /**
     * A list starts: a base-data list keeps its use org (the current org) in the page cache under
     * "useOrg"; the common filter columns named in the entity's metadata ("filters") are built and
     * handed to filterContainerInit; their default values are what the list is filtered by.
     */
    private void initList() {
        if ("base".equals(Metadata.str(entity, "type", ""))) {
            getPageCache().put("useOrg", String.valueOf(kd.bos.context.RequestContext.get().getOrgId()));
        }
        kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs();
        for (String f : Metadata.list(entity, "filters")) {
            kd.bos.filter.CommonFilterColumn c = new kd.bos.filter.CommonFilterColumn(f);
            filterColumns.add(c);
            args.getCommonFilterColumns().add(c);
        }
        if (filterColumns.isEmpty()) {
            return;
        }
        fire(p -> {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).filterContainerInit(args);
            }
        });
        for (kd.bos.filter.CommonFilterColumn c : filterColumns) {
            log("filter " + c.getFieldName() + " items " + c.getComboItems() + " default " + c.getDefaultValues());
        }
    }

    /** The user chooses these values in a common filter column of the list. */
    public void setFilterValues(String field, List<Object> values) {
        for (kd.bos.filter.CommonFilterColumn c : filterColumns) {
            if (c.getFieldName().equals(field)) {
                c.setDefaultValues(values);
                log("filter " + field + " = " + values);
                return;
            }
        }
        throw new IllegalArgumentException("no filter column " + field);
    }

    /** The org filter column of a list (the first whose field is an org), or null. */
    private kd.bos.filter.CommonFilterColumn mainOrgColumn() {
        for (kd.bos.filter.CommonFilterColumn c : filterColumns) {
            if (c.getFieldName().matches("(org|createorg|useorg)(\\..*)?")) {
                return c;
            }
        }
        return null;
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (Object p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractFormPlugin) {
                event.accept((AbstractFormPlugin) p);
            }
        }
    }

    public List<Object> getPlugins() {
        return plugins;
    }

    public String getKind() {
        return kind;
    }

    public ReportSupport getReport() {
        return report;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<FormShowParameter> getShownForms() {
        return shown;
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnableStates() {
        return enabled;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** The forms open now, by page id. */
    public static Map<String, FormView> views() {
        return VIEWS;
    }

    private void log(String what) {
        Screen.log("[" + formId + "] " + what);
    }

    // ------------------------------------------------------------------ IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control createControl(String key) {
        Object declared = Metadata.map(formId, "controls").get(key);
        if (declared != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    return (Control) Class.forName(pkg + declared).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    // try the next package
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalStateException("control class " + declared + " of " + formId + "." + key);
        }
        if (report != null) {
            Control c = report.createControl(key);
            if (c != null) {
                return c;
            }
        }
        DynamicProperty p = model.property(key);
        if (p == null) {
            return null;
        }
        switch (p.getKind()) {
            case "basedata":
            case "mulbasedata":
                return new BasedataEdit();
            case "entry":
                return new EntryGrid();
            case "text":
                return new TextEdit();
            default:
                return new FieldEdit();
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return entity;
    }

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public void showForm(FormShowParameter p) {
        shown.add(p);
        p.setParentPageId(getPageId());
        p.setParentFormId(formId);
        log("shows form " + p.getFormId() + " (" + p.getOpenStyle().getShowType()
            + (p.getOpenStyle().getTargetKey() == null ? "" : " in " + p.getOpenStyle().getTargetKey())
            + (p.getStatus() != OperationStatus.ADDNEW && p.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer
                ? ", " + p.getStatus() : "")
            + (p instanceof BaseShowParameter && ((BaseShowParameter) p).getPkId() != null ? ", pk " + ((BaseShowParameter) p).getPkId() : "")
            + ") params " + new java.util.TreeMap<>(p.getCustomParams())
            + (p instanceof ListShowParameter && !((ListShowParameter) p).allFilters().isEmpty()
                ? " filters " + ((ListShowParameter) p).allFilters() : ""));
        if (Metadata.exists(p.getFormId())) {
            open(p, this);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        EventObject ev = new EventObject(this);
        fire(p -> p.pageRelease(ev));
        closed = true;
        VIEWS.remove(getPageId());
        log("closed");
        CloseCallBack cb = param.getCloseCallBack();
        if (cb != null && parent != null) {
            parent.closedCallBack(cb, returnData);
        }
    }

    /** A child form (or lookup) with this call-back closed with the data. */
    public void closedCallBack(CloseCallBack cb, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), data);
        if (cb.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(e);
        } else {
            fire(p -> p.closedCallBack(e));
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the client is updated at once here
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
        log((enable ? "enabled: " : "disabled: ") + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "[" + row + "]", enable);
        }
        log((enable ? "enabled" : "disabled") + " row " + row + ": " + String.join(",", keys));
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, show);
        }
        log((show ? "shown: " : "hidden: ") + String.join(",", keys));
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    /** The host rebinds the form: its bind events fire again. */
    @Override
    public void updateView() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    /**
     * The key is ignored and nothing happens in this stub, unlike the host, which refreshes that
     * control's value and state on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * The key and row are ignored and nothing happens in this stub, unlike the host, which
     * refreshes that cell on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showTipNotification(String msg) {
        log("tip: " + msg);
    }

    /**
     * The delay is ignored in this stub and the tip is only logged, unlike the host, which keeps
     * the tip on screen for that time.
     */
    @Override
    public void showTipNotification(String msg, Integer delay) {
        log("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        log("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        log("success: " + msg);
    }

    /**
     * The delay is ignored in this stub and the message is only logged, unlike the host, which
     * keeps the notice on screen for that time.
     */
    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        log("success: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        log("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        log("message: " + msg + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showErrorMessage(String msg, String title) {
        log("error message: " + title + " | " + msg);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, null);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        if (result.isSuccess()) {
            log("success: " + (title == null ? "done" : title));
        } else {
            for (IOperateInfo i : result.getAllErrorOrValidateInfo()) {
                log("error: " + i.getMessage());
            }
        }
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttons) {
        String id = listener == null ? "" : listener.getCallBackId();
        confirms.put(id, listener);
        confirmOptions.put(id, options);
        log("confirm " + id + " (" + options + (buttons == null ? "" : " " + buttons) + "): " + msg);
    }

    /**
     * Nothing happens in this stub, unlike the host, which covers the page with a loading mask
     * showing the text until hideLoading.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void invokeOperation(String operationKey) {
        invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public void invokeOperation(String operationKey, OperateOption option) {
        doOperation(operationKey, option);
    }

    /**
     * The file is only looked up and logged in this stub, unlike the host, which sends the file at
     * that url to the user's browser.
     */
    @Override
    public void download(String url) {
        kd.bos.cache.tempfile.TempFileCacheDownloadable.Content file = kd.bos.cache.tempfile.MemoryTempFileCache.INSTANCE.get(url);
        log("download: " + url + (file == null ? "" : " (" + file.getFilename() + ")"));
    }

    /**
     * Nothing happens in this stub, unlike the host, which brings this form's page to the front.
     */
    @Override
    public void activate() {
    }

    // ------------------------------------------------------------------ IListView / IReportView

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRowCollection getCurrentSelectedRowInfo() {
        return selectedRows;
    }

    @Override
    public List<Long> getSelectedMainOrgIds() {
        List<Long> out = new ArrayList<>();
        if (mainOrgColumn() != null) {
            for (Object v : mainOrgColumn().getDefaultValues()) {
                out.add(Long.valueOf(v.toString()));
            }
            return out;
        }
        for (ListSelectedRow r : selectedRows) {
            DynamicObject o = Store.get(entity, r.getPrimaryKeyValue());
            for (String f : new String[] {"org", "createorg", "useorg"}) {
                if (o != null && o.getDynamicObjectType().getProperty(f) != null) {
                    out.add(o.getLong(f + "_id"));
                    break;
                }
            }
        }
        return out;
    }

    @Override
    public String getBillFormId() {
        return entity;
    }

    @Override
    public void refresh() {
        if (report != null) {
            report.search();
        }
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return report == null ? null : report.getQueryParam();
    }

    // ------------------------------------------------------------------ what the user does

    public void addClickListener(String key, ClickListener l) {
        List<ClickListener> ls = clickListeners.computeIfAbsent(key, k -> new ArrayList<>());
        if (!ls.contains(l)) {
            ls.add(l);
        }
    }

    public void addItemClickListener(String toolbar, ItemClickListener l) {
        List<ItemClickListener> ls = itemClickListeners.computeIfAbsent(toolbar, k -> new ArrayList<>());
        if (!ls.contains(l)) {
            ls.add(l);
        }
    }

    /** Types a value into a field (a basedata field takes a pk); typing below the last row adds rows. */
    public void setValue(String key, Object value, int row) {
        String entry = model.entryOf(key);
        while (entry != null && row >= model.getEntryRowCount(entry)) {
            model.createNewEntryRow(entry);
        }
        model.setValue(key, value, row < 0 ? Integer.MIN_VALUE : row);
    }

    /** Clicks a button or a field's button; a button that names an operation in the metadata runs it. */
    public void click(String key) {
        Control c = getControl(key);
        List<ClickListener> ls = new ArrayList<>(clickListeners.getOrDefault(key, new ArrayList<>()));
        if (c != null) {
            for (ClickListener l : c.getClickListeners()) {
                if (!ls.contains(l)) {
                    ls.add(l);
                }
            }
        }
        Object source = c != null ? c : key;
        BeforeClickEvent before = new BeforeClickEvent(source);
        for (ClickListener l : ls) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject e = new EventObject(source);
        for (ClickListener l : ls) {
            l.click(e);
        }
        Object op = Metadata.map(formId, "items").get(key);
        if (op != null) {
            doOperation(op.toString(), OperateOption.create());
        }
    }

    /** Clicks a toolbar item; an item that names an operation in the metadata runs it. */
    public void itemClick(String toolbar, String item) {
        Object op = Metadata.map(formId, "items").get(item);
        Control c = getControl(toolbar);
        ItemClickEvent e = new ItemClickEvent(c != null ? c : toolbar, item, op == null ? "" : op.toString());
        for (ItemClickListener l : new ArrayList<>(itemClickListeners.getOrDefault(toolbar, new ArrayList<>()))) {
            l.itemClick(e);
        }
        if (op != null) {
            doOperation(op.toString(), OperateOption.create());
        }
    }

    /** Runs an operation: beforeDoOperation, the operation, afterDoOperation. */
    public OperationResult doOperation(String key, OperateOption option) {
        FormOperate op = new FormOperate(key, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result;
        if ("close".equals(key)) {
            close();
            return new OperationResult();
        } else if ("refresh".equals(key)) {
            refresh();
            result = new OperationResult();
        } else if ("newentry".equals(key) || "insertentry".equals(key)) {
            result = addEntryRow(key);
        } else if ("list".equals(kind)) {
            result = Operations.execute(key, entity, selectedRows.getPrimaryKeyValues(), option);
        } else if ("bill".equals(kind) || "base".equals(kind)) {
            result = Operations.execute(key, entity, new Object[] {model.getDataEntity()}, option);
            if (result.isSuccess()) {
                model.setDataChanged(false);
            }
        } else {
            result = new OperationResult();
        }
        for (IOperateInfo i : result.getAllErrorOrValidateInfo()) {
            log("operation " + key + " error: " + i.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The entry operations of the form's entry: newentry appends a row, insertentry inserts one at the focused row; the new row is selected. */
    private OperationResult addEntryRow(String key) {
        String entry = Metadata.map(formId, "entries").keySet().iterator().next();
        Control c = getControl(entry);
        int focus = c instanceof AbstractGrid ? ((AbstractGrid) c).getEntryState().getFocusRow() : -1;
        int row = "insertentry".equals(key) && focus >= 0 ? model.insertEntryRow(entry, focus) : model.createNewEntryRow(entry);
        select(entry, new int[] {row});
        return new OperationResult();
    }

    /** Selects rows of an entry grid, a report list or (for a list form) the list. */
    public void select(String grid, int[] rows) {
        if ("list".equals(kind)) {
            selectedRows.clear();
            List<DynamicObject> all = Store.all(entity);
            for (int r : rows) {
                ListSelectedRow row = new ListSelectedRow(all.get(r).getPkValue());
                row.setNumber(all.get(r).getString("number"));
                selectedRows.add(row);
            }
            return;
        }
        Control c = getControl(grid);
        if (c instanceof AbstractGrid) {
            ((AbstractGrid) c).selectRows(rows);
        }
        if (rows.length > 0 && model.property(grid) != null) {
            model.setEntryCurrentRowIndex(grid, rows[0]);
        }
    }

    /** Clicks a row of an entry grid. */
    public void rowClick(String grid, int row) {
        select(grid, new int[] {row});
        Control c = getControl(grid);
        if (c instanceof EntryGrid) {
            RowClickEvent e = new RowClickEvent(c, row);
            for (RowClickEventListener l : new ArrayList<>(((EntryGrid) c).getRowClickListeners())) {
                l.entryRowClick(e);
            }
        }
    }

    /** Selects a tab of a tab control. */
    public void selectTab(String tab, String key) {
        kd.bos.form.container.Tab t = getControl(tab);
        t.select(key);
    }

    /** Opens a field's lookup: beforeF7Select, then the lookup's filters are shown. */
    public ListShowParameter f7(String field, int row) {
        return f7(field, row, "click");
    }

    /** Opens a field's lookup from the source method ("click", or "getLookUpList" when typing). */
    public ListShowParameter f7(String field, int row, String sourceMethod) {
        if ("list".equals(kind)) {
            kd.bos.form.field.events.BeforeFilterF7SelectEvent fe = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(field);
            fire(p -> {
                if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                    ((kd.bos.list.plugin.AbstractListPlugin) p).filterContainerBeforeF7Select(fe);
                }
            });
            log("filter lookup " + field + " filters " + fe.getQfilters());
            return null;
        }
        DynamicProperty p = model.property(field);
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId(p == null ? field : p.getRefEntity());
        lp.setBillFormId(lp.getFormId());
        lp.setLookUp(true);
        BasedataEdit edit = getControl(field);
        String entry = model.entryOf(field);
        int r = row >= 0 ? row : entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, r, lp, sourceMethod);
        if (edit != null) {
            for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
        }
        if (e.isCancel()) {
            log("lookup " + field + " cancelled");
            return null;
        }
        ListShowParameter shownParam = e.getFormShowParameter();
        pendingF7CallBack = shownParam.getCloseCallBack();
        log("lookup " + field + " of " + shownParam.getFormId() + " filters " + shownParam.allFilters()
            + (shownParam.isShowApproved() ? "" : " (unapproved too)")
            + (shownParam.getCustomParams().isEmpty() ? "" : " params " + shownParam.getCustomParams()));
        return shownParam;
    }

    /**
     * Picks records in a field's lookup (no call-back): with batch fill one record per row from
     * the current row on (adding rows), without it the first record only; then afterF7Select.
     */
    public void pick(String field, Object[] pks) {
        BasedataEdit edit = getControl(field);
        String entry = model.entryOf(field);
        int row = entry == null ? -1 : Math.max(0, model.getEntryCurrentRowIndex(entry));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (int i = 0; i < pks.length; i++) {
            picked.add(new ListSelectedRow(pks[i]));
            if (i > 0 && (entry == null || edit != null && !edit.isF7BatchFill())) {
                continue;
            }
            if (entry != null) {
                while (model.getEntryRowCount(entry) <= row + i) {
                    model.createNewEntryRow(entry);
                }
            }
            model.setValue(field, pks[i], entry == null ? Integer.MIN_VALUE : row + i);
        }
        kd.bos.form.field.events.AfterF7SelectEvent e = new kd.bos.form.field.events.AfterF7SelectEvent(edit, picked, row);
        if (edit != null) {
            for (kd.bos.form.field.events.AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
                l.afterF7Select(e);
            }
        }
    }

    /** What a lookup returns: its picked rows (given as a list of pks), or the data as is. */
    private static Object lookupRows(Object data) {
        if (!(data instanceof List) || data instanceof ListSelectedRowCollection) {
            return data;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : (List<?>) data) {
            rows.add(new ListSelectedRow(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk));
        }
        return rows;
    }

    public CloseCallBack getPendingF7CallBack() {
        return pendingF7CallBack;
    }

    /** Clicks a hyperlink cell of a grid (or of the report list). */
    public void hyperLinkClick(String field, int row) {
        AbstractGrid grid = getControl(report != null && model.entryOf(field) == null ? "reportlistap" : model.entryOf(field));
        kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.HyperLinkClickEvent(grid, field, row);
        for (kd.bos.form.events.HyperLinkClickListener l : new ArrayList<>(grid.getHyperLinkListeners())) {
            l.hyperLinkClick(e);
        }
    }

    /** Exports an entry grid: the export plug-ins name the file, which is shown. */
    public void exportEntry(String entry) {
        if (report != null && "reportlistap".equals(entry)) {
            report.export();
            return;
        }
        kd.bos.form.plugin.AfterExportEntryEvent e = new kd.bos.form.plugin.AfterExportEntryEvent(this, entry + ".xlsx");
        for (Object p : plugins) {
            if (p instanceof kd.bos.form.plugin.IExportEntryPlugin) {
                ((kd.bos.form.plugin.IExportEntryPlugin) p).afterExportEntry(e);
            }
        }
        log("exported " + entry + " as " + e.getFileName());
    }

    /** Answers the shown confirm with this call-back id. */
    public void confirm(String callBackId, MessageBoxResult answer) {
        ConfirmCallBackListener l = confirms.remove(callBackId);
        if (answer == MessageBoxResult.OK && confirmOptions.remove(callBackId) == MessageBoxOptions.OKCancel) {
            answer = MessageBoxResult.Yes; // OK on an OK/Cancel box answers Yes, as the host does
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, answer);
        if (l != null && l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    /** The form (or lookup) opened with this call-back action id closes and returns the data. */
    public void returnData(String actionId, Object data) {
        for (FormView v : new ArrayList<>(VIEWS.values())) {
            CloseCallBack cb = v.param.getCloseCallBack();
            if (v.parent == this && cb != null && actionId.equals(cb.getActionId()) && !v.closed) {
                v.returnData = data;
                v.close();
                return;
            }
        }
        for (FormShowParameter p : shown) {
            if (p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                closedCallBack(p.getCloseCallBack(), p instanceof ListShowParameter ? ListSelectedRowCollection.of(data) : data);
                return;
            }
        }
        if (pendingF7CallBack != null && actionId.equals(pendingF7CallBack.getActionId())) {
            closedCallBack(pendingF7CallBack, lookupRows(data));
            return;
        }
        throw new IllegalArgumentException("no form open with call-back " + actionId);
    }
}
