/*
 * Combines one request message with an optional later response and rating into a PersistedTurn for
 * a session, returning null when the pieces are incomplete.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.message.ChatMessage

internal data class TurnBuilder(
    private val sessionId: String,
    private val request: ChatMessage,
) {
    private var response: ChatMessage? = null
    private var rating: Int = 0

    fun response(value: ChatMessage) = this.also { response = value }
    fun rating(value: Int) = this.also { rating = value }

    fun build(): PersistedTurn? {
        // The request's turnId becomes the turn id; a request without one yields no turn.
        val turnId = this.request.turnId ?: run {
            return null
        }

        return this.response?.run turn@{
            PersistedTurn(
                id = turnId,
                sessionId = this@TurnBuilder.sessionId,
                createdAt = this@TurnBuilder.request.createdAt,
                request = this@TurnBuilder.request.toPersistedMessage(),
                response = this@turn.toPersistedMessage() ?: run {
                    return null
                },
                rating = this@TurnBuilder.rating,
            )
        }
    }
}
