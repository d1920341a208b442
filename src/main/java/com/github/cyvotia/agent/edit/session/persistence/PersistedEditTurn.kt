package com.github.cyvotia.agent.edit.session.persistence

import kotlinx.datetime.Instant

/**
 * A turn needs a request and rating; id, deletedAt and response may be null.
 */
@Suppress("unused")
data class PersistedEditTurn(
    val id: String? = null,
    val sessionId: String,
    val createdAt: Instant,
    val deletedAt: Instant? = null,
    val request: PersistedEditMessage,
    val response: PersistedEditMessage? = null,
    val rating: Int
)
