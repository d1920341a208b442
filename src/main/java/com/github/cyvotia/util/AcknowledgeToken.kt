/*
 * Boolean form of the payload token; `awaitAcknowledge` returns false whenever the underlying
 * token yields null.
 */
package com.github.cyvotia.util

class AcknowledgeToken(private val underlying: AcknowledgeTokenWithPayload<Boolean>) : AutoCloseable {
    suspend fun acknowledge() {
        underlying.acknowledge(true)
    }

    suspend fun awaitAcknowledge(timeout: Long): Boolean {
        return underlying.awaitAcknowledge(timeout) ?: false
    }

    override fun close() {
        underlying.close()
    }
}
