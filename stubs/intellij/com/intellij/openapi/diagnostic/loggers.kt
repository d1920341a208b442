// Stand-in for the IntelliJ Platform: Kotlin logger helpers (logger<T>(), thisLogger()), written from the plug-in's call sites.
@file:JvmName("LoggerKt")
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

@Suppress("NOTHING_TO_INLINE")
inline fun <T : Any> T.thisLogger(): Logger = Logger.getInstance(this.javaClass)
