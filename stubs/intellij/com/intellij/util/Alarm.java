// Stand-in for the IntelliJ Platform: Alarm (delayed requests on the EDT or a pooled thread, cancelled with its parent), written from the plug-in's call sites.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.concurrency.AppExecutorUtil;

import javax.swing.SwingUtilities;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
    private static final Logger LOG = Logger.getInstance(Alarm.class);

    public enum ThreadToUse { SWING_THREAD, POOLED_THREAD }

    private final ThreadToUse threadToUse;
    private final List<ScheduledFuture<?>> requests = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    public Alarm() {
        this(ThreadToUse.SWING_THREAD, null);
    }

    public Alarm(Disposable parentDisposable) {
        this(ThreadToUse.SWING_THREAD, parentDisposable);
    }

    public Alarm(ThreadToUse threadToUse) {
        this(threadToUse, null);
    }

    public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
        this.threadToUse = threadToUse;
        if (parentDisposable != null) Disposer.register(parentDisposable, this);
    }

    public void addRequest(Runnable request, long delayMillis) {
        if (disposed) return;
        ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        Runnable body = () -> {
            requests.remove(self[0]);
            if (disposed) return;
            try {
                request.run();
            } catch (Throwable t) {
                LOG.error("Alarm request failed", t);
            }
        };
        self[0] = AppExecutorUtil.getAppScheduledExecutorService().schedule(() -> {
            if (threadToUse == ThreadToUse.SWING_THREAD) SwingUtilities.invokeLater(body);
            else AppExecutorUtil.getAppExecutorService().execute(body);
        }, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
        requests.add(self[0]);
    }

    public void addRequest(Runnable request, int delayMillis) {
        addRequest(request, (long) delayMillis);
    }

    public int cancelAllRequests() {
        int count = 0;
        for (ScheduledFuture<?> f : requests) {
            if (f.cancel(false)) count++;
        }
        requests.clear();
        return count;
    }

    public int getActiveRequestCount() {
        requests.removeIf(ScheduledFuture::isDone);
        return requests.size();
    }

    public boolean isEmpty() {
        return getActiveRequestCount() == 0;
    }

    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void dispose() {
        disposed = true;
        cancelAllRequests();
    }
}
