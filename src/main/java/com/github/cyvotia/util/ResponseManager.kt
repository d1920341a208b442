package com.github.cyvotia.util

import com.intellij.util.containers.ContainerUtil
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Asynchronous class to request responses using a [Channel]
 */
class ResponseManager<TRequestId: Any, TResponse>(private val coroutineScope: CoroutineScope, private val cacheExpirationTime: Duration = 30.seconds) {
    /**
     * Rendezvous channels, so each send suspends until the server loop receives it.
     */
    private val responseChannel = Channel<Pair<TRequestId, TResponse>>()
    private val awaitRequestChannel = Channel<Pair<TRequestId, Job>>()
    /**
     * There is no replay or buffer, so emit suspends until every current subscriber takes the
     * value and is dropped when nobody is subscribed.
     */
    private val awaitResponseFlow = MutableSharedFlow<Pair<TRequestId, TResponse>>()
    private val awaitCancellationChannel = Channel<TRequestId>()

    private var server: Job? = null

    @Suppress("SpellCheckingInspection")
    val isRunning: Boolean
        get() = server?.isActive ?: false

    /**
     * After calling this, [sendResponse] and [awaitResponse] will work correctly.
     */
    fun startup() {
        server = server(coroutineScope)
    }

    fun shutdown() {
        server?.cancel()
        server = null
    }

    private inner class ResponseState(
        var awaitJob: Job? = null,
        var response: TResponse? = null,
    )

    private fun server(scope: CoroutineScope): Job {
        /**
         * The state lives in this launch, so shutdown discards every saved response and waiter,
         * and a restart begins empty.
         */
        val states = mutableMapOf<TRequestId, ResponseState>()
        /**
         * Values are soft references, so the collector may drop expired responses under memory
         * pressure, and a late waiter then waits until its timeout.
         */
        val softStates = ContainerUtil.createSoftValueMap<TRequestId, ResponseState>()
        val responseExpirationChannel = Channel<TRequestId>()

        return scope.launch {
            while (isActive) {
                // One event is handled per iteration, and only this coroutine touches the maps, so
                // they need no locking.
                select {
                    /**
                     * Handles a [response]
                     */
                    responseChannel.onReceive { (id, response) ->
                        val state = states.computeIfAbsent(id) {
                            ResponseState()
                        }

                        // No one is waiting yet, so the response is kept for cacheExpirationTime
                        // and then moved to softStates rather than dropped.
                        if (state.awaitJob == null) {
                            /**
                             * Save [response] in case of a future waiter
                             */
                            state.response = response

                            /**
                             * Delay removal of this request in case of a future waiter
                             */
                            launch {
                                delay(cacheExpirationTime)
                                responseExpirationChannel.send(id)
                            }
                        } else {
                            /**
                             * Send [response] to an already existing waiting request
                             */
                            launch { awaitResponseFlow.emit(id to response) }
                            // The response is on its way to the waiter, so its entry is dropped.
                            states.remove(id)
                        }
                    }

                    /**
                     * Handle the removal of a requests state from [states]
                     */
                    responseExpirationChannel.onReceive { id ->
                        states.remove(id)?.let { state ->
                            /**
                             * Move the [state] to softStates
                             */
                            softStates[id] = state
                        }
                    }

                    /**
                     * Handle a request to await a response
                     */
                    awaitRequestChannel.onReceive { (id, job) ->
                        /**
                         * Get data that is not available anymore in [states] from [softStates]
                         */
                        val state = softStates[id] ?: states.computeIfAbsent(id) {
                            ResponseState()
                        }

                        /**
                          * Remember the waiter until a response arrives, or send an already saved response
                          */
                        if (state.response == null) {
                            // If this waiter times out, its job stays here, and a later response
                            // is emitted to no subscriber and then removed.
                            state.awaitJob = job
                        } else {
                            val savedResponse = state.response!!
                            launch { awaitResponseFlow.emit(id to savedResponse) }

                            states.remove(id)
                            softStates.remove(id)
                        }
                    }

                    /**
                     * Handle a request to cancel an await job
                     */
                    awaitCancellationChannel.onReceive { id ->
                        states.remove(id)?.let { state ->
                            if (state.awaitJob == null) {
                                // Removing a state with no waiter also discards any saved
                                // response. Entries already moved to softStates are not affected.
                                return@let
                            }

                            // This is the waiter's coroutineScope job, so its awaitResponse call
                            // ends with a CancellationException rather than a timeout.
                            state.awaitJob!!.cancel()
                        }
                    }
                }
            }
        }
    }

    /**
     * Waits for a response matching [requestIdentifier] until [timeout].
     * Throws a [ResponseTimeoutException] if a timeout occurs.
     *
     * See [awaitResponseOrNull] to use timeouts without exceptions.
     * See [sendResponse] to send a response.
     * See [cancelAwaitingJob] to cancel waiting for a response.
     */
    suspend fun awaitResponse(requestIdentifier: TRequestId, timeout: Duration = Duration.INFINITE): TResponse {
        return coroutineScope {
            requireServerRunning()

            awaitResponseOrNull(requestIdentifier, timeout)
                ?: throw ResponseTimeoutException(requestIdentifier, timeout.inWholeMilliseconds)
        }
    }

    /**
     * Waits for a response matching [requestIdentifier] until [timeout].
     *
     * See [awaitResponse] to throw an exception on timeout.
     * See [sendResponse] to send a response.
     * See [cancelAwaitingJob] to cancel waiting for a response.
     */
    suspend fun awaitResponseOrNull(requestIdentifier: TRequestId, timeout: Duration = Duration.INFINITE): TResponse? {
        return coroutineScope {
            requireServerRunning()

            // This is the job cancelAwaitingJob cancels through the server.
            val thisAwaiterJob = coroutineContext.job

            // Returns null when the timeout passes before a matching response.
            withTimeoutOrNull(timeout) {
                awaitResponseFlow
                    .onSubscription { // Subscribe, then notify server
                        // Subscribing before sending the request matters: the shared flow has no
                        // replay, so a response emitted before the subscription exists would be
                        // lost.
                        awaitRequestChannel.send(requestIdentifier to thisAwaiterJob)
                    }
                    .first { (id) ->
                        id == requestIdentifier
                    }.second
            }
        }
    }

    /**
     * Cancels waiting for a response associated with the given [requestIdentifier].
     *
     * See [awaitResponse] to wait for a response.
     * See [awaitResponseOrNull] to wait for a response.
     */
    suspend fun cancelAwaitingJob(requestIdentifier: TRequestId) {
        requireServerRunning()
        awaitCancellationChannel.send(requestIdentifier)
    }

    /**
     * Sends a [response] for the given [requestIdentifier].
     *
     * See [awaitResponse] to wait for a response.
     * See [awaitResponseOrNull] to wait for a response.
     */
    suspend fun sendResponse(requestIdentifier: TRequestId, response: TResponse) {
        requireServerRunning()
        responseChannel.send(requestIdentifier to response)
    }

    /**
     * Throws IllegalStateException before startup or after shutdown.
     */
    private fun requireServerRunning() {
        check(isRunning) {
            "ResponseManager is not running. Call startup() first."
        }
    }
}
