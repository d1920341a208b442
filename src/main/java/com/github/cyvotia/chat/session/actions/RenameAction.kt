/*
 * Defines a menu action that renames the controller's current chat session. It opens a dialog
 * prefilled with the session's current name. On confirmation, it passes the project, the session,
 * the typed text and the USER name source to the rename-request listener.
 */
package com.github.cyvotia.chat.session.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.ChatSessionNameSource
import com.github.cyvotia.chat.session.component.dialog.RenameDialog
import com.github.cyvotia.chat.session.listener.ChatSessionRenameRequestListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class RenameAction(
    private val chatSessionController: ChatSessionController,
) : AnAction(
    /* text = */ CopilotBundle.get("copilot.chat.session.action.rename.current.conversation"),
    /* description = */ CopilotBundle.get("copilot.chat.session.action.rename.current.conversation.description"),
    /* icon = */ CopilotIcons.Edit,
) {
    /**
     * Returning EDT tells the platform to run this action's update checks on the event dispatch
     * thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        // The dialog starts from the name's present value, so confirming without edits sends the
        // unchanged name.
        val dialog = RenameDialog(chatSessionController.session.name.value)
        if (dialog.showAndGet()) {
            // The project comes from the controller's session manager, since this action takes no
            // project of its own. The field text is sent as typed, with no trimming or empty check
            // here.
            ChatSessionRenameRequestListener.onSessionRenameRequest(
                chatSessionController.chatSessionManager.project,
                chatSessionController.session,
                dialog.textField.text,
                ChatSessionNameSource.USER,
            )
        }
    }
}
