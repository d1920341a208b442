/*
 * Promise that runs an optional callback when it is cancelled before completing, and logs errors
 * itself at warning level instead of relying on the base class's error logging.
 */
package com.github.cyvotia.lang.agent.vscodeRpc;

import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;

class CancellableAsyncPromise<T> extends AsyncPromise<T> {
    private static final Logger log = Logger.getInstance(CancellableAsyncPromise.class);
    @Nullable
    private final Runnable onCancel;

    CancellableAsyncPromise(@Nullable Runnable onCancel) {
        this.onCancel = onCancel;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean isDone = isDone();
        boolean nowCancelled = super.cancel(mayInterruptIfRunning);
        // isDone was read before super.cancel, so the callback runs only if this call moved the
        // promise from pending to cancelled; a failing callback is logged at debug and does not
        // change the result.
        if (!isDone && nowCancelled && onCancel != null) {
            try {
                onCancel.run();
            } catch (Exception e) {
                log.debug("Error calling onCancel", e);
            }
        }
        return nowCancelled;
    }

    @Override
    public boolean setError(@NotNull Throwable error) {
        log.warn(error);
        return super.setError(error);
    }

    @Override
    protected boolean shouldLogErrors() {
        return false;
    }
}
