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

    public static java.util.concurrent.ExecutorService newCachedExecutorService(String name) {
        return Executors.newCachedThreadPool(factory(name));
    }
}
