/*
 * Curried factory: fixing the interval (default 60_000) yields a function that wraps any callback
 * in a TimeIntervalAsyncExecutor.
 */
@file:JvmName("AsyncExecutorKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

fun TimeIntervalAsyncExecutor(interval: Long = 60_000L): (() -> Unit) -> AsyncExecutor {
    return { callback -> com.github.cyvotia.chat.conversation.agent.context.skill.metadata.TimeIntervalAsyncExecutor(callback, interval) }
}
