/*
 * Converts agent turns between the PersistedAgentTurn model and Xodus XdAgentTurn entities,
 * storing instants as epoch milliseconds. Writing goes through toXdTurn or toXdAgentTurn, which
 * build a new entity from the same fields. Reading either wraps the entity as a live view whose
 * deletedAt and rating write back to it, or copies every field into a detached
 * PersistedAgentTurnData. Request and response messages are converted with the message helpers in
 * both directions.
 */
package com.github.cyvotia.agent.session.persistence.xodus.entity

import com.github.cyvotia.agent.session.persistence.PersistedAgentMessage
import com.github.cyvotia.agent.session.persistence.PersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.PersistedAgentTurnData
import com.github.cyvotia.chat.session.persistence.xodus.toInstant
import kotlinx.datetime.Instant

internal fun PersistedAgentTurn.toXdTurn() = XdAgentTurn.new {
    id = this@toXdTurn.id
    sessionId = this@toXdTurn.sessionId
    createdAt = this@toXdTurn.createdAt.toEpochMilliseconds()
    // A null deletedAt stays null; otherwise, for example, an instant 1.5 seconds after the epoch
    // is stored as 1500.
    deletedAt = this@toXdTurn.deletedAt?.toEpochMilliseconds()
    request = this@toXdTurn.request.toXdAgentMessage()
    // The entity always receives a response message: a null response is replaced by a newly
    // created empty XdAgentMessage.
    response = this@toXdTurn.response?.toXdAgentMessage() ?: XdAgentMessage.new()
    rating = this@toXdTurn.rating
}

/**
 * Wraps an XdAgentTurn as a PersistedAgentTurn that delegates mutations back to the entity.
 */
fun XdAgentTurn.asPersistedAgentTurn(): PersistedAgentTurn {
    val xdTurn = this
    return object : PersistedAgentTurn {
        /**
         * These values and the converted messages are read once when the wrapper is built, so
         * later changes to them in the entity are not seen through it.
         */
        override val id: String? = xdTurn.id
        override val sessionId: String = xdTurn.sessionId
        override val createdAt: Instant = xdTurn.createdAt.toInstant()
        /**
         * Unlike the other properties, deletedAt and rating are read from and written to the
         * entity on every access.
         */
        override var deletedAt: Instant?
            get() = xdTurn.deletedAt?.toInstant()
            set(value) {
                xdTurn.deletedAt = value?.toEpochMilliseconds()
            }
        override val request: PersistedAgentMessage = xdTurn.request.toPersistedAgentMessage()
        override val response: PersistedAgentMessage = xdTurn.response.toPersistedAgentMessage()
        override var rating: Int
            get() = xdTurn.rating
            set(value) {
                xdTurn.rating = value
            }
    }
}

/**
 * Creates an independent snapshot of the XdAgentTurn data.
 */
fun XdAgentTurn.toPersistedAgentTurn(): PersistedAgentTurnData = PersistedAgentTurnData(
    id = id,
    sessionId = sessionId,
    createdAt = createdAt.toInstant(),
    deletedAt = deletedAt?.toInstant(),
    request = request.toPersistedAgentMessage(),
    response = response.toPersistedAgentMessage(),
    rating = rating,
)

/**
 * Converts a PersistedAgentTurn to XdAgentTurn for Xodus storage.
 */
internal fun PersistedAgentTurn.toXdAgentTurn() = XdAgentTurn.new {
    id = this@toXdAgentTurn.id
    sessionId = this@toXdAgentTurn.sessionId
    createdAt = this@toXdAgentTurn.createdAt.toEpochMilliseconds()
    deletedAt = this@toXdAgentTurn.deletedAt?.toEpochMilliseconds()
    request = this@toXdAgentTurn.request.toXdAgentMessage()
    // A null response is substituted with a new empty message here as well.
    response = this@toXdAgentTurn.response?.toXdAgentMessage() ?: XdAgentMessage.new()
    rating = this@toXdAgentTurn.rating
}
