/*
 * Defines a message-bus topic whose subscribers are called, with no arguments, when a new agent
 * session is requested.
 */
package com.github.cyvotia.agent.session.listener

import com.intellij.util.messages.Topic

interface AgentSessionCreateRequestListener {
    fun onAgentSessionCreateRequest()
    companion object {
        val TOPIC: Topic<AgentSessionCreateRequestListener> =
            Topic.create("copilot.agent.session.create.request", AgentSessionCreateRequestListener::class.java)
    }
}
