// Stand-in for the IntelliJ Platform: AsyncPromise over CompletableFuture (handlers run on the settling thread), written from the plug-in's call sites.
package org.jetbrains.concurrency;

import com.intellij.openapi.diagnostic.Logger;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

public class AsyncPromise<T> implements CancellablePromise<T> {
    private static final Logger LOG = Logger.getInstance(AsyncPromise.class);
    private final CompletableFuture<T> future = new CompletableFuture<>();
    private volatile boolean hasErrorHandlers;

    public AsyncPromise() {
    }

    /** Whether an error nobody handles is written to the log. */
    protected boolean shouldLogErrors() {
        return true;
    }

    private static Throwable unwrap(Throwable t) {
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) t = t.getCause();
        return t;
    }

    public void setResult(T result) {
        future.complete(result);
    }

    public boolean setError(Throwable error) {
        boolean done = future.completeExceptionally(error);
        if (done && !hasErrorHandlers && shouldLogErrors() && !(error instanceof CancellationException)) {
            LOG.warn("Unhandled promise rejection", error);
        }
        return done;
    }

    public boolean setError(String error) {
        return setError(new RuntimeException(error));
    }

    @Override
    public State getState() {
        if (!future.isDone()) return State.PENDING;
        return future.isCompletedExceptionally() ? State.REJECTED : State.SUCCEEDED;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public void cancel() {
        cancel(true);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }

    @Override
    public AsyncPromise<T> onSuccess(Consumer<? super T> handler) {
        future.whenComplete((value, error) -> {
            if (error == null) handler.accept(value);
        });
        return this;
    }

    @Override
    public AsyncPromise<T> onError(Consumer<? super Throwable> handler) {
        hasErrorHandlers = true;
        future.whenComplete((value, error) -> {
            if (error != null) handler.accept(unwrap(error));
        });
        return this;
    }

    @Override
    public AsyncPromise<T> onProcessed(Consumer<? super T> handler) {
        hasErrorHandlers = true;
        future.whenComplete((value, error) -> handler.accept(error == null ? value : null));
        return this;
    }

    @Override
    public <R> Promise<R> then(Function<? super T, ? extends R> done) {
        AsyncPromise<R> result = new AsyncPromise<>();
        hasErrorHandlers = true;
        future.whenComplete((value, error) -> {
            if (error != null) {
                result.setError(unwrap(error));
                return;
            }
            try {
                result.setResult(done.apply(value));
            } catch (Throwable t) {
                result.setError(t);
            }
        });
        return result;
    }

    @SuppressWarnings("unchecked")
    public Promise<T> processed(Promise<? super T> child) {
        if (child instanceof AsyncPromise) {
            AsyncPromise<Object> c = (AsyncPromise<Object>) child;
            onSuccess(c::setResult);
            onError(c::setError);
        }
        return this;
    }

    @Override
    public boolean isSucceeded() {
        return getState() == State.SUCCEEDED;
    }

    @Override
    public T blockingGet(int timeoutMillis) throws TimeoutException, ExecutionException {
        return blockingGet(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public T blockingGet(int timeout, TimeUnit timeUnit) throws TimeoutException, ExecutionException {
        try {
            return future.get(timeout, timeUnit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        } catch (ExecutionException e) {
            throw new ExecutionException(unwrap(e));
        }
    }

    @Override
    public String toString() {
        return "AsyncPromise(" + getState() + ")";
    }
}
