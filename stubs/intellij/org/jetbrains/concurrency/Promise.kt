// Stand-in for the IntelliJ Platform: Promise (covariant in its result), written from the plug-in's call sites.
package org.jetbrains.concurrency

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.function.Consumer
import java.util.function.Function

interface Promise<out T> {
    enum class State { PENDING, SUCCEEDED, REJECTED }

    val state: State

    fun isSucceeded(): Boolean = state == State.SUCCEEDED

    /** Called with the result once the promise succeeds (at once if it already has). */
    fun onSuccess(handler: Consumer<in T>): Promise<T>

    /** Called with the error once the promise is rejected or cancelled (at once if it already was). */
    fun onError(handler: Consumer<in Throwable>): Promise<T>

    /** Called with the result, or null on error, once the promise settles. */
    fun onProcessed(handler: Consumer<in T?>): Promise<T>

    fun <R> then(done: Function<in T, out R>): Promise<R>

    @Throws(TimeoutException::class, ExecutionException::class)
    fun blockingGet(timeout: Int, timeUnit: TimeUnit): T?

    @Throws(TimeoutException::class, ExecutionException::class)
    fun blockingGet(timeoutMillis: Int): T? = blockingGet(timeoutMillis, TimeUnit.MILLISECONDS)
}
