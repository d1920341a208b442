// Stand-in for the IntelliJ Platform: NonBlockingReadAction (runs the computation on an executor, expiring with its disposables), written from the plug-in's call sites.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.CancellablePromise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * inSmartMode ignores its project, where the platform waits until indexing ends; submit runs the
 * task once, never restarting it after an interrupting write action as the platform does.
 */
public final class NonBlockingReadAction<T> {
    private final Callable<? extends T> task;
    private final List<Disposable> expireWith = new ArrayList<>();

    NonBlockingReadAction(Callable<? extends T> task) {
        this.task = task;
    }

    public NonBlockingReadAction<T> inSmartMode(Project project) {
        return this;
    }

    public NonBlockingReadAction<T> expireWith(Disposable parentDisposable) {
        expireWith.add(parentDisposable);
        return this;
    }

    public CancellablePromise<T> submit(Executor executor) {
        AsyncPromise<T> promise = new AsyncPromise<>();
        for (Disposable d : expireWith) {
            Disposable canceller = () -> promise.cancel();
            if (!Disposer.tryRegister(d, canceller)) {
                promise.cancel();
                return promise;
            }
            promise.onProcessed(v -> Disposer.dispose(canceller));
        }
        executor.execute(() -> {
            if (promise.isDone()) return;
            try {
                promise.setResult(ReadAction.compute(task::call));
            } catch (Throwable t) {
                promise.setError(t);
            }
        });
        return promise;
    }
}
