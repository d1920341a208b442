// Stand-in for the IntelliJ Platform: ReadAction (runs in place, as a read action), written from the plug-in's call sites.
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

import java.util.concurrent.Callable;

/**
 * Read actions here only count per thread; the platform holds a read lock that excludes write
 * actions.
 */
public final class ReadAction {
    private ReadAction() {
    }

    public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
        compute(() -> { action.run(); return null; });
    }

    public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
        return ApplicationImpl.inReadAction(action);
    }

    public static <T> NonBlockingReadAction<T> nonBlocking(Callable<? extends T> task) {
        return new NonBlockingReadAction<>(task);
    }

    public static NonBlockingReadAction<Void> nonBlocking(Runnable task) {
        return new NonBlockingReadAction<>(() -> {
            task.run();
            return null;
        });
    }
}
