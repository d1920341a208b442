/*
 * Adds state checks for platform Promises, plus runAsync. runAsync runs a block on the application
 * executor and settles an AsyncPromise with either its result or its thrown error.
 */
package com.github.cyvotia.platform.utils

import com.intellij.util.concurrency.AppExecutorUtil
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

fun <T> Promise<T>.isPending(): Boolean {
    return this.state == Promise.State.PENDING
}

fun <T> Promise<T>.isSuccess(): Boolean {
    return this.state == Promise.State.SUCCEEDED
}

fun <T> Promise<T>.isRejected(): Boolean {
    return this.state == Promise.State.REJECTED
}

inline fun <T> runAsync(crossinline runnable: () -> T): Promise<T> {
    val promise = AsyncPromise<T>()
    AppExecutorUtil.getAppExecutorService().execute(object : Runnable {
        override fun run() {
            val result = try {
                runnable()
            } catch (throwable: Throwable) {
                promise.setError(throwable)
                // Returning here skips setResult, so a failing block settles the promise only
                // once, as rejected.
                return
            }
            promise.setResult(result)
        }
    })
    return promise
}
