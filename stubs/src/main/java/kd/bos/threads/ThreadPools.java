/*
 * Host stand-in: thread pools, real executors whose threads are daemons named after the pool.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private static final ExecutorService ONCE = Executors.newCachedThreadPool(factory("executeOnce"));

    private static ThreadFactory factory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, factory(name)));
    }

    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(task);
    }

    /** Runs the task once on a pool thread with the caller's RequestContext. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
        ONCE.execute(() -> {
            kd.bos.context.RequestContext.copyAndSet(rc);
            task.run();
        });
    }

    /** Stand-in support: waits (at most the given milliseconds) until no run-once task is running. */
    public static boolean awaitIdle(long millis) {
        java.util.concurrent.ThreadPoolExecutor p = (java.util.concurrent.ThreadPoolExecutor) ONCE;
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
