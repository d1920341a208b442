/*
 * Renders sub-turn content by wrapping it in a new SubTurnMessageComponent tied to the project
 * given at construction, so every render call builds a fresh component.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.SubTurnMessageComponent
import com.intellij.openapi.project.Project

import java.awt.Component

class SubTurnRenderer(private val project: Project) : MessageContentRenderer<MessageContent.SubTurn> {
    override val contentType: Class<MessageContent.SubTurn> get() {
        return MessageContent.SubTurn::class.java
    }

    override fun render(content: MessageContent.SubTurn): Component {
        return SubTurnMessageComponent(project, content)
    }
}
