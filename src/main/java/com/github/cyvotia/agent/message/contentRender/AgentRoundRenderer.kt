/*
 * Builds an AgentRoundPanel from a round's reply and tool calls, treating null fields as empty. It
 * then subscribes to the content's round changes so that the same panel is refreshed in place.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.intellij.openapi.project.Project

import java.awt.Component

class AgentRoundRenderer(private val project: Project) : MessageContentRenderer<MessageContent.AgentRound> {
    override val contentType: Class<MessageContent.AgentRound> get() = MessageContent.AgentRound::class.java

    override fun render(content: MessageContent.AgentRound): Component {
        val reply = content.agentRound.reply ?: ""
        val toolCalls = content.agentRound.toolCalls ?: emptyList()
        val panel = AgentRoundPanel(project, reply, toolCalls)

        // Null rounds, and rounds with a blank reply and no tool calls, are ignored, so the panel
        // keeps its last content instead of being cleared.
        content.addAgentRoundChangeListener { _, newRound ->
            if (newRound == null) return@addAgentRoundChangeListener
            val shouldUpdate = !newRound.reply.isNullOrBlank() || !newRound.toolCalls.isNullOrEmpty()
            if (shouldUpdate) {
                panel.update(newRound.reply ?: "", newRound.toolCalls ?: emptyList())
            }
        }

        return panel
    }
}
