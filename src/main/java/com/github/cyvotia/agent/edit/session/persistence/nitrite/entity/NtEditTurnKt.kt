/*
 * Maps edit turns between the persisted model and the Nitrite entity, storing Instant timestamps
 * as epoch milliseconds. Reading back yields null when a required field or the request fails to
 * convert, and a missing rating becomes 0.
 */
@file:JvmName("NtEditTurnKt")

package com.github.cyvotia.agent.edit.session.persistence.nitrite.entity

import com.github.cyvotia.agent.edit.session.persistence.PersistedEditTurn
import com.github.cyvotia.chat.session.persistence.PersistedMessageType
import kotlinx.datetime.Instant

/**
 * Converts a [PersistedEditTurn] to its [NtEditTurn] representation.
 */
fun PersistedEditTurn.toNtEditTurn() = NtEditTurn(
    id = id,
    sessionId = sessionId,
    createdAt = createdAt.toEpochMilliseconds(),
    deletedAt = deletedAt?.toEpochMilliseconds(),
    request = request.toNtEditMessage(),
    response = response?.toNtEditMessage(),
    rating = rating
)

/**
 * Converts this [NtEditTurn] to its [PersistedEditTurn] representation.
 */
fun NtEditTurn.toPersistedEditTurn(): PersistedEditTurn? {
    // Id, session, creation time and request are required, and if any of them is missing the whole
    // turn cannot be read.
    val id = id ?: return null
    val sessionId = sessionId ?: return null
    val createdAt = createdAt ?: return null
    val deletedAt = deletedAt
    val request = request ?: return null
    
    // A response that fails to convert is kept as null, while a request that fails makes the
    // result null.
    return PersistedEditTurn(
        id = id,
        sessionId = sessionId,
        createdAt = Instant.fromEpochMilliseconds(createdAt),
        deletedAt = deletedAt?.let { Instant.fromEpochMilliseconds(it) },
        request = request.toPersistedEditMessage(PersistedMessageType.QUERY) ?: return null,
        response = response?.toPersistedEditMessage(PersistedMessageType.RESPONSE),
        rating = rating ?: 0
    )
}
