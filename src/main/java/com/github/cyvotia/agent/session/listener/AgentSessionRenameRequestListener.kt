/*
 * Defines a message-bus topic for session renames; each call carries the session id, the new name
 * and a CopilotAgentSessionNameSource value.
 */
package com.github.cyvotia.agent.session.listener

import com.github.cyvotia.agent.session.CopilotAgentSessionNameSource
import com.intellij.util.messages.Topic

interface AgentSessionRenameRequestListener {
    fun onSessionRenameRequest(sessionId: String, name: String, source: CopilotAgentSessionNameSource)

    companion object {
        val TOPIC: Topic<AgentSessionRenameRequestListener> = Topic.create(
            "copilot.agent.session.rename.request",
            AgentSessionRenameRequestListener::class.java
        )
    }
}
