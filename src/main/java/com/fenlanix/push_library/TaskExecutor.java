/*
 * Runs background tasks on one shared scheduled thread pool, created during static initialization.
 * execute wraps each task so that a RuntimeException reaches the thread's uncaught exception
 * handler, then submits it with no delay through schedule2.
 */
package com.fenlanix.push_library;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * 管理运行体的类
 *
 */
public class TaskExecutor {

    /**
     * For example, 4 processors give 4 * 2 + 8 = 16 core threads.
     */
    private final static int POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2 + 8;
    public static Executor executor;
    public interface TaskBase{}

    final public static TaskBase marker = new TaskBase() {};


    /**
     * Both fields point at the same pool. Idle core threads end after 120 seconds, and because
     * allowCoreThreadTimeOut rejects a zero keep-alive, the keep-alive is set first.
     */
    private static Executor scheduler = executor = new ScheduledThreadPoolExecutor(POOL_SIZE,
            new ThreadFactory() {
                private final AtomicInteger threadCounter = new AtomicInteger(1);

                public Thread newThread(Runnable r) {
                    return new Thread(r, "push thread" + threadCounter.getAndIncrement());
                }
            }, new ThreadPoolExecutor.DiscardOldestPolicy());
    static {
        ((ScheduledThreadPoolExecutor)scheduler).setKeepAliveTime(120, TimeUnit.SECONDS);
        ((ScheduledThreadPoolExecutor)executor).allowCoreThreadTimeOut(true);
        new ArrayList<>();
        new ThreadLocal<>();
    }

    private static Future<?> schedule2(Runnable task, int delayMillis){
        Future<?> res;
        // A positive delay needs a ScheduledExecutorService. A zero or negative delay runs the
        // task at once, returning a Future when submit is available and null otherwise.
        if (delayMillis > 0) {
            if (!(scheduler instanceof ScheduledExecutorService)) {
                throw new IllegalArgumentException("The executor set does not support scheduling");
            }
            res = ((ScheduledExecutorService)scheduler).schedule(task, delayMillis, TimeUnit.MILLISECONDS);
        } else {
            if (scheduler instanceof ExecutorService) {
                res = ((ExecutorService)scheduler).submit(task);
            } else {
                scheduler.execute(task);
                res = null;
            }
        }
        return res;
    }

    public static void execute(final Runnable runnable) {
        schedule2(new Runnable() {
            public void run() {
                // Without this catch, submit would keep the exception inside the returned Future,
                // which execute discards, so the failure would go unseen.
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    Thread t = Thread.currentThread();
                    t.getUncaughtExceptionHandler().uncaughtException(t, e);
                }
            }
        }, 0);
    }


}
