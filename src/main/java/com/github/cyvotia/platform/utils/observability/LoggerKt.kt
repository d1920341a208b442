/*
 * Builds a GitHubLogger for the reified type T, so Logger<Foo>() logs under Foo's class.
 */
@file:JvmName("LoggerKt")

package com.github.cyvotia.platform.utils.observability

inline fun <reified T> Logger(): GitHubLogger {
    return GitHubLogger(T::class.java)
}
