// Stand-in for the IntelliJ Platform: CancellablePromise (a Promise that is also a Future), written from the plug-in's call sites.
package org.jetbrains.concurrency

import java.util.concurrent.Future
import java.util.function.Consumer

interface CancellablePromise<out T> : Promise<T>, Future<@UnsafeVariance T> {
    fun cancel()

    override fun onSuccess(handler: Consumer<in T>): CancellablePromise<T>

    override fun onError(handler: Consumer<in Throwable>): CancellablePromise<T>

    override fun onProcessed(handler: Consumer<in T?>): CancellablePromise<T>
}
