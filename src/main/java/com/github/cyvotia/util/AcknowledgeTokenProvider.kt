/*
 * Application-level factory for acknowledgement tokens. Each token gets a random UUID identifier
 * and a private `ResponseManager` that runs on the service's coroutine scope. The manager starts
 * when the token is built and stops on `close`. The identifier is the key shared by sending and
 * awaiting.
 */
package com.github.cyvotia.util

import com.intellij.openapi.components.Service

import java.util.UUID
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.APP) 
class AcknowledgeTokenProvider(private val coroutineScope: CoroutineScope) {
    fun createToken(): AcknowledgeToken {
        val identifier = UUID.randomUUID().toString()
        return AcknowledgeToken(AcknowledgeTokenImpl<Boolean>(identifier))
    }

    fun <T> createTokenWithPayload(): AcknowledgeTokenWithPayload<T> {
        val identifier = UUID.randomUUID().toString()
        return AcknowledgeTokenImpl<T>(identifier)
    }

    private inner class AcknowledgeTokenImpl<T>(val identifier: String) : AcknowledgeTokenWithPayload<T> {
        /**
         * Each token owns its own manager, so closing one token does not affect any other.
         */
        private val responseManager = ResponseManager<String, T>(coroutineScope)

        init {
            responseManager.startup()
        }

        override suspend fun acknowledge(payload: T) {
            withResponseManagerIsRunning { it -> it.sendResponse(identifier, payload) }
        }

        override suspend fun awaitAcknowledge(timeout: Long): T? {
            return withResponseManagerIsRunning { it -> it.awaitResponseOrNull(identifier, timeout.milliseconds) }
        }

        override fun close() {
            responseManager.shutdown()
        }

        /**
         * Once `close` has shut the manager down, acknowledging does nothing and awaiting returns
         * null without calling the manager.
         */
        private suspend fun <R> withResponseManagerIsRunning(block: suspend (ResponseManager<String, T>) -> R): R? {
            if (responseManager.isRunning) {
                return block(responseManager)
            } else {
                return null
            }
        }
    }
}
