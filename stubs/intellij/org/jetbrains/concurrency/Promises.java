// Stand-in for the IntelliJ Platform: Promises, written from the plug-in's call sites.
package org.jetbrains.concurrency;

public final class Promises {
    private Promises() {
    }

    public static <T> Promise<T> resolvedPromise() {
        return resolvedPromise(null);
    }

    public static <T> Promise<T> resolvedPromise(T result) {
        AsyncPromise<T> p = new AsyncPromise<>();
        p.setResult(result);
        return p;
    }

    public static <T> Promise<T> rejectedPromise(String error) {
        return rejectedCancellablePromise(error);
    }

    public static <T> Promise<T> rejectedPromise(Throwable error) {
        return rejectedCancellablePromise(error);
    }

    public static <T> CancellablePromise<T> rejectedCancellablePromise(String error) {
        return rejectedCancellablePromise(new RuntimeException(error));
    }

    public static <T> CancellablePromise<T> rejectedCancellablePromise(Throwable error) {
        AsyncPromise<T> p = new AsyncPromise<T>() {
            @Override
            protected boolean shouldLogErrors() {
                return false;
            }
        };
        p.setError(error);
        return p;
    }
}
