/*
 * Maps edit turns in both directions between the persisted model and XdEditTurn entities. It
 * converts timestamps between instants and epoch milliseconds, and on the way out it tags the two
 * linked messages as query and response.
 */
package com.github.cyvotia.agent.edit.session.persistence.xodus.entity

import com.github.cyvotia.agent.edit.session.persistence.PersistedEditTurn
import com.github.cyvotia.chat.session.persistence.PersistedMessageType
import com.github.cyvotia.chat.session.persistence.xodus.toInstant

fun XdEditTurn.toPersistedEditTurn() = PersistedEditTurn(
    this.id,
    this.sessionId,
    this.createdAt.toInstant(),
    this.deletedAt?.toInstant(),
    this.request.toPersistedEditMessage(PersistedMessageType.QUERY),
    this.response.toPersistedEditMessage(PersistedMessageType.RESPONSE),
    this.rating,
)

fun PersistedEditTurn.toXdTurn(): XdEditTurn = XdEditTurn.new {
    id = this@toXdTurn.id
    sessionId = this@toXdTurn.sessionId
    createdAt = this@toXdTurn.createdAt.toEpochMilliseconds()
    deletedAt = this@toXdTurn.deletedAt?.toEpochMilliseconds()
    request = this@toXdTurn.request.toXdEditMessage()
    // The response link is required, so a turn with no response still gets an empty message
    // entity. Reading such a turn back converts that empty entity instead of seeing null.
    response = this@toXdTurn.response?.toXdEditMessage() ?: XdEditMessage.new()
    rating = this@toXdTurn.rating
}
