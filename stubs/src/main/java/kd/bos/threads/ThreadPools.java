/*
 * Host stand-in: thread pools, real executors whose threads are daemons named after the pool.
 * The stand-in counts the tasks not yet finished, so that a waiting user (the runner's "wait")
 * can let them end.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private static final ExecutorService ONCE = Executors.newCachedThreadPool(factory("executeOnce"));
    private static final AtomicInteger PENDING = new AtomicInteger();

    private static ThreadFactory factory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    static Runnable counted(Runnable task) {
        PENDING.incrementAndGet();
        return () -> {
            try {
                task.run();
            } finally {
                PENDING.decrementAndGet();
            }
        };
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, factory(name)));
    }

    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(counted(task));
    }

    /** Runs the task once on a pool thread with the caller's RequestContext. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
        ONCE.execute(counted(() -> {
            kd.bos.context.RequestContext.copyAndSet(rc);
            task.run();
        }));
    }

    /**
     * Stand-in support: waits (at most the given milliseconds) until every task handed to a pool
     * has ended; false when some still run.
     */
    public static boolean awaitIdle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (PENDING.get() > 0) {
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

    public static java.util.concurrent.ExecutorService newCachedExecutorService(String name) {
        return Executors.newCachedThreadPool(factory(name));
    }
}
