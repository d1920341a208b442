/*
 * Turns a sequence of request, slug and response calls into a list, holding one open turn at a
 * time.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

class TurnsBuilder {
    private val turns = mutableListOf<Turn>()
    private var turnBuilder: TurnBuilder? = null

    fun addRequest(value: Any) {
        // Replaces any open turn, so an earlier unanswered request is lost.
        turnBuilder = TurnBuilder(value)
    }

    fun addAgentSlug(value: String?) {
        turnBuilder?.agentSlug(value)
    }

    fun addResponse(value: String) {
        // Without an open request, the response is ignored.
        turnBuilder?.response(value)?.build()?.let {
            turns += it
            turnBuilder = null
        }
    }

    fun build(): List<Turn> {
        turnBuilder?.build()?.let { turns += it }
        return turns
    }
}
