/*
 * Defines a message-bus topic for delete requests: one callback carries the id of a single
 * session, and the other covers every session.
 */
package com.github.cyvotia.agent.session.listener

import com.intellij.util.messages.Topic

interface AgentSessionDeleteRequestListener {
    fun onSessionDeleteRequest(sessionId: String)
    fun onAllSessionDeleteRequest()
    companion object {
        val TOPIC: Topic<AgentSessionDeleteRequestListener> =
            Topic.create("copilot.agent.session.delete.request", AgentSessionDeleteRequestListener::class.java)
    }
}
