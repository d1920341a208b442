/*
 * Defines a menu action that asks the user to confirm deleting the controller's current chat
 * session. Only when the dialog's showAndGet returns true does it hand that session and the
 * project to the delete-request listener.
 */
package com.github.cyvotia.chat.session.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.component.dialog.DeleteDialog
import com.github.cyvotia.chat.session.listener.ChatSessionDeleteRequestListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class DeleteAction(
    private val project: Project?,
    private val chatSessionController: ChatSessionController,
) : AnAction(
    /* text = */ CopilotBundle.get("copilot.chat.session.action.delete.current.conversation"),
    /* description = */ CopilotBundle.get("copilot.chat.session.action.delete.current.conversation.description"),
    /* icon = */ CopilotIcons.Delete,
) {
    /**
     * Returning EDT tells the platform to run this action's update checks on the event dispatch
     * thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        // The session is read from the controller at click time, so the action targets whichever
        // session is current then. It does not use the session that was current when the action
        // was built.
        val dialog = DeleteDialog(chatSessionController.session)
        if (dialog.showAndGet()) {
            // The project may be null here and is passed on unchanged.
            ChatSessionDeleteRequestListener.onSessionDeleteRequest(project, chatSessionController.session)
        }
    }
}
