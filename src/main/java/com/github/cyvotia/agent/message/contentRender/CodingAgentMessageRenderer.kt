/*
 * Maps coding-agent message content to a CodingAgentMessagePanel, passing only the content's
 * request and the project. A new panel is built on each render call.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.codingAgent.CodingAgentMessagePanel
import com.intellij.openapi.project.Project

import java.awt.Component

class CodingAgentMessageRenderer(
    val project: Project,
) : MessageContentRenderer<MessageContent.CodingAgentMessage> {
    override val contentType: Class<MessageContent.CodingAgentMessage> get() = MessageContent.CodingAgentMessage::class.java

    override fun render(content: MessageContent.CodingAgentMessage): Component = CodingAgentMessagePanel(content.request, project)
}
