package com.github.cyvotia.chat.session.persistence

import kotlinx.datetime.Instant

// Represents a persisted turn in the session
data class PersistedTurn(
    val id: String?,
    val sessionId: String,
    val createdAt: Instant,
    val deletedAt: Instant? = null,
    val steps: List<PersistedStep> = emptyList(),
    val request: PersistedMessage,
    val response: PersistedMessage? = null,
    val rating: Int,
)
