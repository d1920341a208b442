// Stand-in for the IntelliJ Platform: BackgroundTaskUtil, written from the plug-in's call sites.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public final class BackgroundTaskUtil {
    private BackgroundTaskUtil() {
    }

    /** Computes on a pooled thread; gives null (and cancels the computation) if it takes longer than the timeout. */
    public static <T> T tryComputeFast(Function<? super ProgressIndicator, ? extends T> backgroundTask, long waitMillis) {
        ProgressIndicator indicator = new EmptyProgressIndicator();
        Future<T> future = AppExecutorUtil.getAppExecutorService().submit(() -> {
            Object[] result = new Object[1];
            ProgressManager.getInstance().runProcess(() -> result[0] = backgroundTask.apply(indicator), indicator);
            @SuppressWarnings("unchecked") T t = (T) result[0];
            return t;
        });
        try {
            return future.get(waitMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            indicator.cancel();
            future.cancel(true);
            return null;
        }
    }
}
