/*
 * Stand-in support (not part of the host's API): the start command. It does the host's part and
 * no more: loads a data file into the store, opens a form from its metadata with its plug-ins,
 * performs the user's actions given on the command line and prints what the user would see
 * after each (after a search, a report's columns, a group's children in brackets, and its rows).
 *
 *   Runner [user:ID] [org:ID] [pk:ID] [param:NAME=JSON] [parent:FORM_ID] [list] FORM_ID DATA.json ACTION...
 *
 * A param value that is not JSON is taken as text. "parent:FORM_ID" opens that form first and the
 * form as its child, as an opener would.
 * "cache:KEY" shows a page-cache value of the form ("FORM_ID>cache:KEY" of another open form).
 *
 * pick:FIELD:PK,PK picks records in a field's lookup (at the entry's current row).
 * store:ENTITY prints the stored records of an entity; show:FORM_ID prints an open child form.
 * upload:PANEL:FILE uploads a file to an attachment panel.
 * An action may be prefixed with "FORM_ID>" to act on an open child form of that id. "wait" lets
 * the background tasks end (at most a minute) and the running progress bars poll until their forms
 * close or nothing changes for 2 seconds, and the background tasks end (at most 2 seconds more).
 */
package kd.bos.runner;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Metadata;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

public final class Runner {

    private final PrintStream out;

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        // A single argument that holds spaces is split on whitespace, so the whole command can
        // also arrive as one string.
        if (args.length == 1 && args[0].contains(" ")) {
            args = args[0].trim().split("\\s+");
        }
        new Runner(System.out).run(args);
        System.exit(0);
    }

    /** Reads a data file (entity id to a list of records) into the store. */
    @SuppressWarnings("unchecked")
    public static void loadData(File file) throws IOException {
        ObjectMapper m = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
        Store.load(m.readValue(file, Map.class));
    }

    /** Opens the form as an opener would, with the options before the form id. */
    public static FormView open(String formId, List<String> options) {
        long user = 1L;
        long org = 1L;
        Object pk = null;
        boolean list = false;
        String parent = null;
        Map<String, Object> params = new java.util.HashMap<>();
        for (String o : options) {
            if (o.startsWith("user:")) {
                user = Long.parseLong(o.substring(5));
            } else if (o.startsWith("org:")) {
                org = Long.parseLong(o.substring(4));
            } else if (o.startsWith("pk:")) {
                pk = Long.parseLong(o.substring(3));
            } else if (o.startsWith("parent:")) {
                parent = o.substring(7);
            } else if (o.startsWith("param:")) {
                String[] nv = o.substring(6).split("=", 2);
                // Text that JSON accepts is parsed, so param:n=5 gives a number while param:n=abc
                // stays the text abc.
                params.put(nv[0], JSON.isValid(nv[1]) ? JSON.parse(nv[1]) : nv[1]);
            } else if ("list".equals(o)) {
                list = true;
            }
        }
        RequestContext.setGlobal(new RequestContext(user, org));
        FormShowParameter p;
        if (list) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(formId);
            p = lp;
        } else if (pk != null || "bill".equals(Metadata.str(formId, "type", "form")) || "base".equals(Metadata.str(formId, "type", "form"))) {
            BillShowParameter bp = new BillShowParameter();
            bp.setPkId(pk);
            p = bp;
        } else if ("report".equals(Metadata.str(formId, "type", "form"))) {
            p = new kd.bos.report.ReportShowParameter();
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        p.getCustomParams().putAll(params);
        return FormView.open(p, parent == null ? null : FormView.open(parent));
    }

    public void run(String[] args) throws IOException {
        List<String> options = new ArrayList<>();
        int i = 0;
        // Leading arguments that hold a colon, or are exactly list, are options; the first other
        // argument is the form id and the next is the data file.
        while (i < args.length && (args[i].contains(":") || "list".equals(args[i]))) {
            options.add(args[i++]);
        }
        if (args.length - i < 2) {
            out.println("usage: [user:ID] [org:ID] [pk:ID] [param:NAME=JSON] [parent:FORM_ID] [list] FORM_ID DATA.json ACTION...");
            return;
        }
        String formId = args[i++];
        loadData(new File(args[i++]));
        out.println("== open " + formId);
        FormView view = open(formId, options);
        print(view);
        for (; i < args.length; i++) {
            out.println("== " + args[i]);
            try {
                act(view, args[i]);
            } catch (RuntimeException e) {
                out.println("failed: " + e);
            }
            print(view);
        }
    }

    /** Performs one action on the form (or on an open child form: "FORM_ID>action"). */
    public static void act(FormView main, String action) {
        FormView view = main;
        int gt = action.indexOf('>');
        // The text before > is taken as a form id only when it holds no colon or equals sign, so
        // an assignment such as f=a>b still acts on the main form.
        if (gt > 0 && !action.substring(0, gt).contains(":") && !action.substring(0, gt).contains("=")) {
            view = child(action.substring(0, gt));
            action = action.substring(gt + 1);
        }
        if (view == null) {
            throw new IllegalStateException("the form is not open");
        }
        // The limit of 3 keeps any further colons in the last part, so return:KEY:{"a":1} yields
        // KEY and the whole JSON text.
        String[] a = action.split(":", 3);
        switch (a[0]) {
            case "click":
                view.click(a[1]);
                return;
            case "item":
                view.itemClick(a[1], a[2]);
                return;
            case "op":
                view.doOperation(a[1], kd.bos.dataentity.OperateOption.create());
                return;
            case "select":
                view.select(a[1], rows(a[2]));
                return;
            case "row":
                view.rowClick(a[1], Integer.parseInt(a[2]));
                return;
            case "tab":
                view.selectTab(a[1], a[2]);
                return;
            case "f7":
                view.f7(a[1], -1, a.length > 2 ? a[2] : "click");
                return;
            case "pick":
                view.pick(a[1], java.util.Arrays.stream(a[2].split(",")).map(t -> t.trim().matches("\\d+") ? (Object) Long.valueOf(t.trim()) : t).toArray());
                return;
            case "search":
                view.getReport().search();
                return;
            case "node":
                view.getReport().clickNode(Integer.parseInt(a[1]));
                return;
            case "link":
                view.hyperLinkClick(a[1], Integer.parseInt(a[2]));
                return;
            case "export":
                view.exportEntry(a[1]);
                return;
            case "confirm":
                view.confirm(a[1], MessageBoxResult.valueOf(a[2]));
                return;
            case "return":
                view.returnData(a[1], JSON.parse(a[2]));
                return;
            case "close":
                view.close();
                return;
            case "cache":
                kd.bos.stub.Screen.log("[" + view.getFormId() + "] cache " + a[1] + " = " + view.getPageCache().get(a[1]));
                return;
            case "filter":
                view.setFilterValues(a[1], a.length < 3 || a[2].isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of((Object[]) a[2].split(","))));
                return;
            case "show":
                FormView shown = child(a[1]);
                Screen.log("child " + a[1] + (shown == null ? " not open" : " (" + shown.getStatus() + "): "
                    + rowText(shown.getModel().getDataEntity())));
                return;
            case "store":
                for (DynamicObject o : Store.all(a[1])) {
                    Screen.log("stored " + a[1] + ": " + rowText(o));
                }
                return;
            case "upload":
                try {
                    File f = new File(a[2]);
                    ((kd.bos.form.control.AttachmentPanel) view.getControl(a[1])).upload(f.getName(),
                        java.nio.file.Files.readAllBytes(f.toPath()));
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                return;
            case "wait":
                kd.bos.threads.ThreadPools.awaitIdle(60000);
                kd.bos.form.control.ProgressBar.pollRunning(2000);
                kd.bos.threads.ThreadPools.awaitIdle(2000);
                return;
            default:
                break;
        }
        int eq = action.indexOf('=');
        if (eq < 0) {
            throw new IllegalArgumentException("unknown action: " + action);
        }
        String field = action.substring(0, eq);
        String text = action.substring(eq + 1);
        int row = -1;
        int br = field.indexOf('[');
        if (br > 0) {
            // A field written as entry[2].qty sets qty at row 2; without brackets the row stays
            // -1.
            row = Integer.parseInt(field.substring(br + 1, field.indexOf(']')));
            field = field.substring(field.indexOf('.') + 1);
        }
        // Empty text sets null, text starting with [ or { is parsed as JSON, and anything else is
        // passed on as a string.
        Object value = text.isEmpty() ? null : text;
        if (!text.isEmpty() && (text.startsWith("[") || text.startsWith("{"))) {
            value = JSON.parse(text);
        }
        view.setValue(field, value, row);
    }

    private static FormView child(String formId) {
        FormView found = null;
        for (FormView v : FormView.views().values()) {
            // The last open form with that id in the views map's iteration order wins, and null
            // comes back when none is open.
            if (v.getFormId().equals(formId) && !v.isClosed()) {
                found = v;
            }
        }
        return found;
    }

    private static int[] rows(String s) {
        String[] parts = s.split(",");
        int[] r = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            r[i] = Integer.parseInt(parts[i].trim());
        }
        return r;
    }

    /** Prints what the user sees: the messages since the last action, then the form. */
    public void print(FormView view) {
        for (String line : Screen.take()) {
            out.println("  " + line);
        }
        if (view == null || view.isClosed()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        DynamicObject data = view.getModel().getDataEntity();
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if ("entry".equals(((DynamicProperty) p).getKind())) {
                entries.add(p.getName());
                continue;
            }
            String v = text(data.get(p.getName()));
            if (!v.isEmpty()) {
                sb.append(sb.length() > 0 ? ", " : "").append(p.getName()).append('=').append(v);
            }
        }
        out.println("  form " + view.getFormId() + ": " + sb);
        for (String e : entries) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(e);
            for (int r = 0; r < rows.size(); r++) {
                out.println("    " + e + "[" + r + "] " + rowText(rows.get(r)));
            }
        }
        if ("list".equals(view.getKind())) {
            List<DynamicObject> rows = Store.all(view.getEntityId());
            for (int r = 0; r < rows.size(); r++) {
                out.println("    list[" + r + "] " + rowText(rows.get(r)));
            }
        }
        if (view.getReport() != null) {
            if (view.getReport().getColumns() != null && !view.getReport().getColumns().isEmpty()) {
                out.println("    report columns: " + columnText(view.getReport().getColumns()));
            }
            DynamicObjectCollection rows = view.getReport().getRows();
            for (int r = 0; r < rows.size(); r++) {
                out.println("    report[" + r + "] " + rowText(rows.get(r)));
            }
        }
    }

    /** The columns as the report shows them, a group's children in brackets after its key. */
    private static String columnText(List<AbstractReportColumn> columns) {
        List<String> keys = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            keys.add(c instanceof ReportColumnGroup ? ((ReportColumnGroup) c).getFieldKey() + "("
                + columnText(((ReportColumnGroup) c).getChildren()) + ")" : ((ReportColumn) c).getFieldKey());
        }
        return String.join(", ", keys);
    }

    private static String rowText(DynamicObject row) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if ("seq".equals(p.getName())) {
                continue;
            }
            String v = text(row.get(p.getName()));
            if (!v.isEmpty()) {
                sb.append(sb.length() > 0 ? ", " : "").append(p.getName()).append('=').append(v);
            }
        }
        return sb.toString();
    }

    static String text(Object v) {
        if (v == null || Boolean.FALSE.equals(v)) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            String number = o.containsProperty("number") ? o.getString("number") : null;
            return o.getPkValue() + (number == null || number.isEmpty() ? "" : "(" + number + ")");
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                items.add(o.containsProperty("fbasedataid") ? text(o.get("fbasedataid")) : rowText(o));
            }
            return items.isEmpty() ? "" : items.toString();
        }
        if (v instanceof BigDecimal) {
            // A zero BigDecimal prints as empty, and trailing zeros are stripped, so 12.500 prints
            // as 12.5.
            return ((BigDecimal) v).signum() == 0 ? "" : ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        // An integral zero prints as empty, but a Double zero is excluded here and prints as 0.0.
        if (v instanceof Number && ((Number) v).longValue() == 0 && !(v instanceof Double)) {
            return "";
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            // A time of exactly midnight prints as the date alone, for example 2020-01-05.
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        return v.toString();
    }
}
