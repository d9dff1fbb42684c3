/*
 * Stand-in for the planning module's kd.mpscmm.msplan.mservice.service.batchtask.BatchTask: a
 * task whose events go over a message queue to consumers. Here every event map is sent through
 * JSON (as over the queue) to a new instance of the registered event class (an IBatchTaskEvent),
 * run on a thread pool of the stand-in; startTask waits until all are done (or the time-out has
 * passed) and throws the first failure.
 */
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class BatchTask {

    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("BatchTask", 4);

    private final String name;
    private final List<String> events = new ArrayList<>();
    private Class<?> bizClass;
    private long timeOut = 3600000L;
    private volatile boolean terminated;

    private BatchTask(String name) {
        this.name = name;
    }

    public static BatchTask create(String name) {
        return new BatchTask(name);
    }

    public void setQueueName(String queueName) {
    }

    public void registBizClass(Class<?> bizClass) {
        this.bizClass = bizClass;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    public void addEvent(Map<String, Object> event) {
        events.add(JSON.toJSONString(event));
    }

    public void startTask() {
        CountDownLatch done = new CountDownLatch(events.size());
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        RequestContext rc = RequestContext.get();
        for (String event : events) {
            POOL.execute(() -> {
                try {
                    RequestContext.copyAndSet(rc);
                    if (!terminated) {
                        IBatchTaskEvent handler = (IBatchTaskEvent) bizClass.getDeclaredConstructor().newInstance();
                        handler.execute(JSONObject.parseObject(event));
                    }
                } catch (Exception e) {
                    failure.compareAndSet(null, e instanceof RuntimeException ? (RuntimeException) e
                        : new IllegalStateException(e));
                } finally {
                    done.countDown();
                }
            });
        }
        try {
            if (!done.await(timeOut, TimeUnit.MILLISECONDS)) {
                throw new KDBizException("BatchTask " + name + " timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException("BatchTask " + name + " interrupted");
        }
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    public void terminate() {
        terminated = true;
    }
}
