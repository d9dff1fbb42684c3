/*
 * Host stand-in: a named thread pool (a real executor with daemon threads).
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(ThreadPools.counted(task));
    }
}
