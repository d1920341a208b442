// Stand-in for the IntelliJ Platform: Kotlin helpers for promises (await, runAsync), written from the plug-in's call sites.
@file:JvmName("PromiseKt")
package org.jetbrains.concurrency

import com.intellij.util.concurrency.AppExecutorUtil
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Suspends until the promise settles; cancelling the coroutine cancels a cancellable promise. */
suspend fun <T> Promise<T>.await(): T = awaitPromise(this)

suspend fun <T> awaitPromise(promise: Promise<T>): T = suspendCancellableCoroutine { continuation ->
    promise.onSuccess { value -> if (continuation.isActive) continuation.resume(value) }
    promise.onError { error -> if (continuation.isActive) continuation.resumeWithException(error) }
    continuation.invokeOnCancellation { if (promise is CancellablePromise<*>) promise.cancel() }
}

/** Runs the action on a pooled thread; the promise settles with its result or error. */
fun <T> runAsync(action: () -> T): Promise<T> {
    val promise = AsyncPromise<T>()
    AppExecutorUtil.getAppExecutorService().execute {
        try {
            promise.setResult(action())
        } catch (t: Throwable) {
            promise.setError(t)
        }
    }
    return promise
}
