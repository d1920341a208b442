/*
 * Supplies the panel for a continue confirmation until it is answered: the panel's callback sets
 * submitted on either button, and a submitted message then renders as null.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.intellij.openapi.project.Project

import java.awt.Component

class ContinueConfirmationRenderer(
    val project: Project
) : MessageContentRenderer<MessageContent.ContinueConfirmation> {
    override val contentType = MessageContent.ContinueConfirmation::class.java

    override fun render(content: MessageContent.ContinueConfirmation): Component? {
        if (content.submitted) {
            return null
        }
        return ContinueConfirmationPanel(project, content.messageParts) { component ->
            content.submitted = true
        }
    }
}
