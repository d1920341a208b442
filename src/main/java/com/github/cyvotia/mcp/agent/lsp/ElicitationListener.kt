/*
 * Declares the application-wide message-bus topic that delivers elicitation requests to
 * subscribers, each paired with an acknowledgement token.
 */
package com.github.cyvotia.mcp.agent.lsp

import com.github.cyvotia.util.AcknowledgeToken
import com.intellij.util.messages.Topic

interface ElicitationListener {
    companion object {
        @JvmField
        @Topic.AppLevel
        val TOPIC =
            Topic.create("github.copilot.mcp.elicitation", ElicitationListener::class.java)
    }

    /**
     * The manager cancels the request unless a listener acknowledges the token in time.
     */
    fun onElicitationRequest(
        request: MCPElicitationRequest,
        acknowledgeToken: AcknowledgeToken,
    )
}
