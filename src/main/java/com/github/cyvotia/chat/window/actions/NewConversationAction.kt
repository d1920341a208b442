/*
 * Toolbar action that requests a new chat session by publishing a create request with the event's
 * project on the application message bus; the listeners on that topic do the actual work.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.listener.ChatSessionCreateRequestListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import javax.swing.JLabel

/**
 * Action to create a new conversation.
 */
class NewConversationAction(
    private val chatSessionController: ChatSessionController?,
    private val alwaysEnable: Boolean = false
) : AnAction(
    CopilotBundle.get("copilot.chat.session.action.new.conversation"),
    CopilotBundle.get("copilot.chat.session.action.new.conversation.description"),
    CopilotIcons.NewThread
),
    DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        ApplicationManager.getApplication().messageBus
            .syncPublisher(ChatSessionCreateRequestListener.topic)
            .onSessionCreateRequest(e.project)
    }

    override fun update(e: AnActionEvent) {
        // With alwaysEnable, or with no controller, it shows. Otherwise it shows only when the
        // message panel holds more than one component or the toolbar's left label differs from the
        // new-conversation text. For example, one child plus that label hides it, and a left
        // component that is not a label counts as false.
        e.presentation.isEnabledAndVisible = if (alwaysEnable) true else chatSessionController?.let {
            it.component.chatSessionComponent.messagePanel.componentCount > 1 || ((it.component.chatSessionComponent.toolBarComponent?.leftComponent as? JLabel)?.let { label -> label.text != CopilotBundle.get("copilot.chat.session.action.new.conversation") } ?: false)
        } ?: true
        super.update(e)
    }
}
