/*
 * Host stand-in: the current user and org, per thread. Worker threads take the caller's with
 * copyAndSet.
 */
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext global = new RequestContext(1L, 1L);
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        return rc == null ? global : rc;
    }

    /** Sets the context of the whole process (the runner's user and org options). */
    public static void setGlobal(RequestContext rc) {
        global = rc;
        CURRENT.remove();
    }

    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = new RequestContext(rc.userId, rc.orgId);
        CURRENT.set(copy);
        return copy;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return "user" + userId;
    }
}
