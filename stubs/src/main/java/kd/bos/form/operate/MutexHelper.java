/*
 * Host stand-in: data mutexes, an in-process lock table keyed by entity, operation and pk.
 * require takes the lock (false with a message when another holder has it); release frees it.
 */
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexHelper {

    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    private static String key(String entity, String opKey, Object pk) {
        return entity + "/" + opKey + "/" + pk;
    }

    public static boolean require(String entity, Object pk, String opKey, boolean strict, StringBuilder errMsg) {
        if (LOCKS.add(key(entity, opKey, pk))) {
            return true;
        }
        if (errMsg != null) {
            errMsg.append(entity).append(' ').append(pk).append(" is locked by ").append(opKey);
        }
        return false;
    }

    public static boolean release(String entity, String opKey, String pk) {
        return LOCKS.remove(key(entity, opKey, pk));
    }

    /** Stand-in only: whether the lock is held. */
    public static boolean isLocked(String entity, String opKey, Object pk) {
        return LOCKS.contains(key(entity, opKey, pk));
    }
}
