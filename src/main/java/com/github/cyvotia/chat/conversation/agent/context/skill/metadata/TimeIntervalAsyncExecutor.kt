/*
 * Runs block on a background coroutine each time a Unit signal reaches its channel; signals come
 * from a timer every interval milliseconds and from execute, which does nothing before start.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.minutes

data class TimeIntervalAsyncExecutor(
    private val block: () -> Unit,
    private val interval: Long = 1.minutes.inWholeMilliseconds
) : AsyncExecutor {
    private var executorJob: Job? = null
    private var intervalJob: Job? = null
    private var channel: Channel<Unit>? = null

    override fun start() {
        channel = Channel()
        executorJob = GlobalScope.launch {
            channel?.let {
                for (signal in it) {
                    // runCatching discards any exception so one failing run does not end the loop.
                    runCatching { block() }
                }
            }
        }
        intervalJob = GlobalScope.launch {
            while (true) {
                delay(interval)
                channel?.send(Unit)
            }
        }
    }

    override fun stop() {
        channel?.cancel()
        executorJob?.cancel()
        intervalJob?.cancel()
    }

    override fun execute() {
        // trySend never suspends, so the signal is dropped when the rendezvous channel has no
        // receiver waiting.
        channel?.trySend(Unit)
    }
}
