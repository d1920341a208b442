// Stand-in for the IntelliJ Platform: Promise.await() of com.intellij.util.io, written from the plug-in's call sites.
@file:JvmName("UtilIoAwaitKt")
package com.intellij.util.io

import org.jetbrains.concurrency.Promise

suspend fun <T> Promise<T>.await(): T = org.jetbrains.concurrency.awaitPromise(this)
