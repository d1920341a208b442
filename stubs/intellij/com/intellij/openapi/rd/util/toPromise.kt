// Stand-in for the IntelliJ Platform: CompletableFuture.toPromise(), written from the plug-in's call sites.
@file:JvmName("ToPromiseKt")
package com.intellij.openapi.rd.util

import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

fun <T> CompletableFuture<T>.toPromise(): Promise<T> {
    val promise = AsyncPromise<T>()
    whenComplete { value, error ->
        if (error != null) promise.setError(if (error is CompletionException && error.cause != null) error.cause!! else error)
        else promise.setResult(value)
    }
    return promise
}
