/*
 * Declares a message-bus topic for asking subscribers to confirm a tool call before it runs.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.util.AcknowledgeToken
import com.intellij.util.messages.Topic

interface ToolConfirmationListener {
    companion object {
        val TOPIC: Topic<ToolConfirmationListener> = Topic.create(
            "github.copilot.agent.tool.call.confirmation",
            ToolConfirmationListener::class.java
        )
    }

    fun onToolConfirmationRequest(request: ToolConfirmationRequest, acknowledgeToken: AcknowledgeToken)

    /**
     * Has an empty default body, so subscribers only override it if they care about timeouts.
     */
    fun onToolConfirmationTimeout(identifier: ToolInvocationIdentifier) {}
}
