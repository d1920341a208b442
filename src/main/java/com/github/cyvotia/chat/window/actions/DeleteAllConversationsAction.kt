/*
 * Deletes every chat session after the user confirms in a modal dialog; on confirmation the
 * project is handed to the all-sessions delete listener.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.component.dialog.DeleteDialog
import com.github.cyvotia.chat.session.listener.AllChatSessionsDeleteRequestListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class DeleteAllConversationsAction : AnAction(
    CopilotBundle.get("copilot.chat.session.action.delete.all.conversations"),
    CopilotBundle.get("copilot.chat.session.action.delete.all.conversations.description"),
    CopilotIcons.Delete
) {

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        // Without a project there is nothing to delete, so the action quietly does nothing.
        val project = e.project ?: return

        // showAndGet returns true only when the user confirms; cancelling leaves all sessions
        // untouched.
        DeleteDialog(sessionName = null, all = true).showAndGet().let { ok ->
            if (ok) {
                AllChatSessionsDeleteRequestListener.onSessionDeleteRequest(project)
            }
        }
    }
}
