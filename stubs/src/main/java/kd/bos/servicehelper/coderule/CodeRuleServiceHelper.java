/*
 * Host stand-in: numbers from code rules. The enabled "bos_coderule" record of the entity gives
 * the prefix ("prefix", else its "number"); the serial counts up per rule from 1, four digits.
 * Without an enabled rule there is no number (null).
 */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class CodeRuleServiceHelper {

    private static final Map<Object, AtomicInteger> SERIALS = new ConcurrentHashMap<>();

    public static String getNumber(String entity, DynamicObject dataObject, String orgId) {
        QFilter filter = new QFilter("bizobjectid", "=", entity).and(new QFilter("enable", "=", "1"));
        for (DynamicObject rule : Query.load("bos_coderule", new QFilter[] {filter})) {
            String prefix = rule.containsProperty("prefix") && rule.getString("prefix") != null
                ? rule.getString("prefix") : rule.getString("number");
            int serial = SERIALS.computeIfAbsent(rule.getPkValue(), k -> new AtomicInteger()).incrementAndGet();
            return (prefix == null ? "" : prefix) + String.format("%04d", serial);
        }
        return null;
    }
}
