/*
 * Stand-in support (not part of the host's API): the standard operations on stored records.
 * save stores; submit, unsubmit, audit and unaudit move the status (billstatus, else status)
 * through A (saved), B (submitted) and C (audited); delete removes; enable and disable set
 * "enable" to 1 or 0; pushandsave creates and saves the target bill of the entity's "push" rule
 * in its metadata. Any other operation key does nothing and succeeds. Before that, the
 * server plug-in the entity's metadata names for the operation key ("opPlugins") runs and may
 * cancel it.
 */
package kd.bos.stub;

import kd.bos.dataentity.OperateOption;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {

    private Operations() {
    }

    public static OperationResult execute(String op, String entity, Object[] targets, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!runServicePlugIn(op, entity, targets, option, result)) {
            return result;
        }
        for (Object t : targets) {
            DynamicObject obj = t instanceof DynamicObject ? (DynamicObject) t : Store.get(entity, t);
            if (obj == null) {
                result.addError(t, "record " + t + " of " + entity + " does not exist");
                continue;
            }
            String error = apply(op, entity, obj);
            if (error == null) {
                result.getSuccessPkIds().add(obj.getPkValue());
            } else {
                result.addError(obj.getPkValue(), error);
            }
        }
        return result;
    }

    /** Runs the server plug-in the entity's metadata names for the operation ("opPlugins"); false when it cancels. */
    private static boolean runServicePlugIn(String op, String entity, Object[] targets, OperateOption option,
            OperationResult result) {
        Object name = Metadata.map(entity, "opPlugins").get(op);
        if (name == null) {
            return true;
        }
        java.util.List<DynamicObject> records = new java.util.ArrayList<>();
        for (Object t : targets) {
            DynamicObject obj = t instanceof DynamicObject ? (DynamicObject) t : Store.get(entity, t);
            if (obj != null) {
                records.add(obj);
            }
        }
        kd.bos.entity.plugin.args.BeginOperationTransactionArgs args =
            new kd.bos.entity.plugin.args.BeginOperationTransactionArgs(op, records.toArray(new DynamicObject[0]));
        try {
            kd.bos.entity.plugin.AbstractOperationServicePlugIn plugin = (kd.bos.entity.plugin.AbstractOperationServicePlugIn)
                Class.forName(name.toString()).getDeclaredConstructor().newInstance();
            plugin.setOption(option);
            plugin.setOperationKey(op);
            plugin.beginOperationTransaction(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation plug-in " + name + " of " + entity + ": " + e, e);
        }
        if (args.isCancelOperation()) {
            for (DynamicObject obj : records) {
                result.addError(obj.getPkValue(), args.getCancelMessage());
            }
            return false;
        }
        return true;
    }

    private static String statusField(DynamicObject obj) {
        if (obj.getDynamicObjectType().getProperty("billstatus") != null) {
            return "billstatus";
        }
        return obj.getDynamicObjectType().getProperty("status") != null ? "status" : null;
    }

    /** Applies one operation to one record; returns the error, or null on success. */
    private static String apply(String op, String entity, DynamicObject obj) {
        String sf = statusField(obj);
        String status = sf == null ? null : obj.getString(sf);
        String from = null;
        String to = null;
        switch (op) {
            case "save":
                if (sf != null && (status == null || status.isEmpty())) {
                    obj.set(sf, "A");
                }
                break;
            case "submit":
                from = "A";
                to = "B";
                break;
            case "unsubmit":
                from = "B";
                to = "A";
                break;
            case "audit":
                from = "B";
                to = "C";
                break;
            case "unaudit":
                from = "C";
                to = "A";
                break;
            case "enable":
            case "disable":
                if (obj.getDynamicObjectType().getProperty("enable") != null) {
                    obj.set("enable", "enable".equals(op) ? "1" : "0");
                }
                break;
            case "pushandsave":
                return push(entity, obj);
            case "delete":
                if ("B".equals(status) || "C".equals(status)) {
                    return "record " + obj.getPkValue() + ": only saved records can be deleted";
                }
                Store.delete(entity, obj.getPkValue());
                return null;
            default:
                return null;
        }
        if (to != null && sf != null) {
            if (!(from.equals(status) || ("A".equals(from) && (status == null || status.isEmpty())))) {
                return "record " + obj.getPkValue() + ": status " + status + " does not allow " + op;
            }
            obj.set(sf, to);
        }
        Store.save(obj);
        return null;
    }

    /**
     * Pushes one record by the entity's metadata "push" rule: {"target", "status" (the status the
     * source needs, optional), "fields" {source: target}, "entries" {source entry: {"to", "fields"}}}.
     * The new target record (status A) is saved.
     */
    @SuppressWarnings("unchecked")
    private static String push(String entity, DynamicObject src) {
        Map<String, Object> rule = Metadata.map(entity, "push");
        if (rule.isEmpty()) {
            return "no conversion rule from " + entity;
        }
        Object need = rule.get("status");
        if (need != null && !need.equals(src.getString(statusField(src)))) {
            return "record " + src.getPkValue() + ": status " + src.getString(statusField(src)) + " cannot be pushed";
        }
        String target = rule.get("target").toString();
        DynamicObject obj = new DynamicObject(Metadata.entityType(target));
        copy(src, obj, (Map<String, Object>) rule.getOrDefault("fields", Map.of()));
        for (Map.Entry<String, Object> e : ((Map<String, Object>) rule.getOrDefault("entries", Map.of())).entrySet()) {
            Map<String, Object> er = (Map<String, Object>) e.getValue();
            DynamicObjectCollection to = obj.getDynamicObjectCollection(er.get("to").toString());
            for (DynamicObject row : src.getDynamicObjectCollection(e.getKey())) {
                copy(row, to.addNew(), (Map<String, Object>) er.get("fields"));
            }
        }
        String sf = statusField(obj);
        if (sf != null) {
            obj.set(sf, "A");
        }
        Store.save(obj);
        Screen.log(entity + " " + src.getPkValue() + " pushed to " + target + " " + obj.getPkValue());
        return null;
    }

    private static void copy(DynamicObject from, DynamicObject to, Map<String, Object> fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            to.set(f.getValue().toString(), from.get(f.getKey()));
        }
    }
}
