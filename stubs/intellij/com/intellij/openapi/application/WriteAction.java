// Stand-in for the IntelliJ Platform: WriteAction (runs in place; the AndWait forms run on the EDT), written from the plug-in's call sites.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

import javax.swing.SwingUtilities;
import java.util.concurrent.atomic.AtomicReference;

/**
 * run and compute call the action in place on any thread without a write lock; the platform
 * demands the EDT and takes the write lock.
 */
public final class WriteAction {
    private WriteAction() {
    }

    public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
        action.run();
    }

    public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
        return action.compute();
    }

    public static <E extends Throwable> void runAndWait(ThrowableRunnable<E> action) throws E {
        computeAndWait(() -> {
            action.run();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    public static <T, E extends Throwable> T computeAndWait(ThrowableComputable<T, E> action) throws E {
        if (SwingUtilities.isEventDispatchThread()) return action.compute();
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        ApplicationManager.getApplication().invokeAndWait(() -> {
            try {
                result.set(action.compute());
            } catch (Throwable t) {
                error.set(t);
            }
        });
        if (error.get() != null) throw (E) error.get();
        return result.get();
    }
}
