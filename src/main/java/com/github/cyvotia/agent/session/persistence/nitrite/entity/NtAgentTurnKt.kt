/*
 * Converts agent turns between the persistence interface and the Nitrite entity, turning Instant
 * fields into epoch milliseconds and back. There are two read paths. One is a live view whose
 * getters read the entity on each access and whose setters write through to it. The other is a
 * detached copy that gives up with null when a required field is absent.
 */
package com.github.cyvotia.agent.session.persistence.nitrite.entity

import com.github.cyvotia.agent.session.persistence.PersistedAgentMessage
import com.github.cyvotia.agent.session.persistence.PersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.PersistedAgentTurnData

import kotlinx.datetime.Instant

fun PersistedAgentTurn.toNtAgentTurn() =
    NtAgentTurn(
        id = this.id,
        sessionId = this.sessionId,
        createdAt = this.createdAt.toEpochMilliseconds(),
        deletedAt = this.deletedAt?.toEpochMilliseconds(),
        request = this.request.toNtAgentMessage(),
        response = this.response?.toNtAgentMessage(),
        rating = this.rating,
    )

/**
 * The view substitutes defaults for missing fields (an empty session id, epoch zero, rating 0)
 * instead of failing, except request, which throws on access.
 */
fun NtAgentTurn.asPersistedAgentTurn() = object : PersistedAgentTurn {
    override val id: String?
        get() = this@asPersistedAgentTurn.id
    override val sessionId: String
        get() = this@asPersistedAgentTurn.sessionId ?: ""
    override val createdAt: Instant
        get() = Instant.fromEpochMilliseconds(this@asPersistedAgentTurn.createdAt ?: 0L)
    override var deletedAt: Instant?
        get() = this@asPersistedAgentTurn.deletedAt?.let { Instant.fromEpochMilliseconds(it) }
        set(value) {
            this@asPersistedAgentTurn.deletedAt = value?.toEpochMilliseconds()
        }
    override val request: PersistedAgentMessage
        get() = this@asPersistedAgentTurn.request?.toPersistedAgentMessage()
            ?: throw IllegalStateException("Cannot retrieve request from NtAgentTurn")
    override val response: PersistedAgentMessage?
        get() = this@asPersistedAgentTurn.response?.toPersistedAgentMessage()
    override var rating: Int
        get() = this@asPersistedAgentTurn.rating ?: 0
        set(value) {
            this@asPersistedAgentTurn.rating = value
        }
}

/**
 * Each return inside the argument list exits the whole function, so a missing id, session id,
 * creation time or request yields null; a null rating becomes 0.
 */
fun NtAgentTurn.toPersistedAgentTurn(): PersistedAgentTurn? {
    return PersistedAgentTurnData(
        id = this.id ?: return null,
        sessionId = this.sessionId ?: return null,
        createdAt = Instant.fromEpochMilliseconds(this.createdAt ?: return null),
        deletedAt = this.deletedAt?.let { Instant.fromEpochMilliseconds(it) },
        request = this.request?.toPersistedAgentMessage() ?: return null,
        response = this.response?.toPersistedAgentMessage(),
        rating = this.rating ?: 0,
    )
}
