/*
 * Collects a response and an agent slug for a fixed request through chainable setters, and build()
 * makes the Turn.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

data class TurnBuilder(val request: Any) {
    private var response: String? = null
    private var agentSlug: String? = null

    fun response(value: String) = apply { response = value }
    fun agentSlug(value: String?) = apply { agentSlug = value }

    fun build() = Turn(request, response, agentSlug)
}
