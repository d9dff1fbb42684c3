/*
 * Host stand-in: the platform's thread pools. A task runs once on a real (daemon) thread; one
 * that includes the request context gets the caller's RequestContext. awaitIdle() (stand-in
 * only) waits until the started tasks have ended.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public class ThreadPools {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-pool");
        t.setDaemon(true);
        return t;
    });

    public static void executeOnce(String name, Runnable task) {
        POOL.execute(task);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext rc = RequestContext.get();
        POOL.execute(() -> {
            RequestContext.copyAndSet(rc);
            task.run();
        });
    }

    /** Waits until no started task is running (at most the given milliseconds). */
    public static boolean awaitIdle(long millis) {
        ThreadPoolExecutor p = (ThreadPoolExecutor) POOL;
        long end = System.currentTimeMillis() + millis;
        while (p.getActiveCount() > 0 || !p.getQueue().isEmpty()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
