// Stand-in for the IntelliJ Platform: AppExecutorUtil (the application's pooled daemon threads), written from the plug-in's call sites.
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppExecutorUtil {
    private static final ExecutorService appExecutor = Executors.newCachedThreadPool(factory("ApplicationImpl pooled thread"));
    private static final ScheduledExecutorService scheduled;

    static {
        ScheduledThreadPoolExecutor s = new ScheduledThreadPoolExecutor(2, factory("AppScheduledExecutor"));
        s.setRemoveOnCancelPolicy(true);
        scheduled = s;
    }

    private AppExecutorUtil() {
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + " " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    public static ExecutorService getAppExecutorService() {
        return appExecutor;
    }

    public static ScheduledExecutorService getAppScheduledExecutorService() {
        return scheduled;
    }

    /** An executor running at most maxThreads tasks at a time, in submission order. */
    public static ExecutorService createBoundedApplicationPoolExecutor(String name, int maxThreads) {
        ThreadPoolExecutor e = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory(name));
        e.allowCoreThreadTimeOut(true);
        return e;
    }

    public static ExecutorService createBoundedApplicationPoolExecutor(String name, int maxThreads, boolean changeThreadName) {
        return createBoundedApplicationPoolExecutor(name, maxThreads);
    }
}
