/*
 * Declares a message-bus topic for tool invocation requests, where each subscriber receives the
 * call's identifier and an acknowledge token that carries a Project payload.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.util.AcknowledgeTokenWithPayload
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

interface ToolInvocationListener {
    companion object {
        val TOPIC: Topic<ToolInvocationListener> = Topic.create(
            "github.copilot.agent.tool.call.invocation",
            ToolInvocationListener::class.java
        )
    }

    fun onToolInvocationRequest(
        identifier: ToolInvocationIdentifier,
        ackToken: AcknowledgeTokenWithPayload<Project>
    )
}
