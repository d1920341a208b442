/*
 * Closable token: one side sends a payload; another awaits it.
 */
package com.github.cyvotia.util

interface AcknowledgeTokenWithPayload<T> : AutoCloseable {
    suspend fun acknowledge(payload: T)
    suspend fun awaitAcknowledge(timeout: Long): T?
}
