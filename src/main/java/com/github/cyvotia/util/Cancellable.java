/*
 * Contract for work that can be cancelled and checked for cancellation.
 */
package com.github.cyvotia.util;

public interface Cancellable {
    boolean isCancelled();

    void cancel();
}
