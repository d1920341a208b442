/*
 * Defines a message-bus topic for history requests, with separate no-argument callbacks for recent
 * sessions and for all sessions.
 */
package com.github.cyvotia.agent.session.listener

import com.intellij.util.messages.Topic

interface AgentSessionHistoryRequestListener {
    fun onRecentSessionHistoryRequest()
    fun onAllSessionHistoryRequest()
    companion object {
        val TOPIC: Topic<AgentSessionHistoryRequestListener> =
            Topic.create("copilot.agent.session.history.request", AgentSessionHistoryRequestListener::class.java)
    }
}
