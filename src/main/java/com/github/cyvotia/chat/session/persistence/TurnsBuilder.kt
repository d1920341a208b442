/*
 * Pairs each request with the next response into PersistedTurns for one session, keeping completed
 * turns in arrival order.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.message.ChatMessage

internal class TurnsBuilder(
    private val sessionId: String,
) {
    private val turns = mutableListOf<PersistedTurn>()
    private var turnBuilder: TurnBuilder? = null

    fun addRequest(value: ChatMessage) {
        // A new request replaces any pending one, dropping an unanswered request.
        this.turnBuilder = TurnBuilder(this.sessionId, value)
    }

    fun addResponse(value: ChatMessage) {
        // A response without a pending request is ignored; otherwise the pending request is
        // cleared even when no turn results.
        this.turnBuilder?.also { builder ->
            builder.response(value)
                .rating(value.rating.value)
                .build()
                ?.also {
                    this.turns.add(it)
                }

            this.turnBuilder = null
        }
    }

    fun build(): List<PersistedTurn> {
        return this.turns
    }
}
