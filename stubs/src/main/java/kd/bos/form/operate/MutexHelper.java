/*
 * Host stand-in: data mutexes, an in-process lock table keyed by entity, pk and operation key
 * (require and release take the last two in different orders, as the host's do).
 */
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class MutexHelper {

    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    private static String key(String entity, String pk, String opKey) {
        return entity + "|" + pk + "|" + opKey;
    }

    public static boolean require(String entity, String pk, String opKey, boolean strict, StringBuilder errMsg) {
        Long holder = LOCKS.putIfAbsent(key(entity, pk, opKey), RequestContext.get().getCurrUserId());
        if (holder != null) {
            errMsg.append("locked by user ").append(holder).append(": ").append(entity).append(' ').append(pk);
            return false;
        }
        return true;
    }

    public static boolean release(String entity, String opKey, String pk) {
        return LOCKS.remove(key(entity, pk, opKey)) != null;
    }

    /** Stand-in support: whether the lock is held. */
    public static boolean isLocked(String entity, String opKey, String pk) {
        return LOCKS.containsKey(key(entity, pk, opKey));
    }

    public static boolean require(String entity, Long pk, String opKey, boolean strict, StringBuilder errMsg) {
        return require(entity, String.valueOf(pk), opKey, strict, errMsg);
    }
}
