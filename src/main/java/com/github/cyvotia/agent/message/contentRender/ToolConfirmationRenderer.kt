/*
 * Builds the confirmation panel for a tool request unless it has already been submitted. It tries
 * a terminal-command panel, then a sensitive-file panel, then a general panel, and keeps the first
 * that is non-null. Each panel's callback sets the content's submitted flag, so any later render
 * returns null.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.conversation.agent.tool.RunInTerminalTool
import com.github.cyvotia.util.Left
import com.github.cyvotia.util.Right
import com.intellij.openapi.project.Project
import java.awt.Component

class ToolConfirmationRenderer(val project: Project) :
    MessageContentRenderer<MessageContent.ToolConfirmation> {
    override val contentType: Class<MessageContent.ToolConfirmation>
        get() = MessageContent.ToolConfirmation::class.java

    override fun render(content: MessageContent.ToolConfirmation): Component? {
        // After confirmation, re-rendering yields no component, so the panel drops out of the
        // message.
        if (content.submitted) return null
        return renderForRunInTerminal(project, content)
            ?: renderForSensitiveFileEdit(project, content)
            ?: renderForGeneralToolConfirmation(project, content)
    }

    private fun renderForRunInTerminal(
        project: Project,
        content: MessageContent.ToolConfirmation
    ): Component? {
        // If parameter extraction fails (Left), this returns null and render falls through to the
        // later renderers.
        if (content.request.name != "run_in_terminal") return null
        return when (val extracted = RunInTerminalTool.extractParameters(content.request.input)) {
            is Left -> null
            is Right -> {
                val (command, explanation, isBackground) = extracted.value
                RunInTerminalConfirmationPanel(project, content.request.identifier, command, explanation, isBackground) {
                    // Marking submitted stops later renders, and hiding the panel passed in
                    // removes it at once.
                    content.submitted = true
                    it.isVisible = false
                }
            }
        }
    }

    private fun renderForSensitiveFileEdit(
        project: Project,
        content: MessageContent.ToolConfirmation
    ): Component? {
        if (content.request.name != "copilot.insert_edit_into_file" &&
            content.request.name != "copilot.create_file" &&
            content.request.name != "copilot.read_file") return null
        // This callback only marks the content submitted and does not hide the panel.
        return SensitiveFileEditConfirmationPanel(project, content.request) {
            content.submitted = true
        }
    }

    private fun renderForGeneralToolConfirmation(
        project: Project,
        content: MessageContent.ToolConfirmation
    ): Component {
        // Never null, so render always yields a component for unsubmitted content.
        return ToolConfirmationPanel(project, content.request) {
            content.submitted = true
            it.isVisible = false
        }
    }
}
