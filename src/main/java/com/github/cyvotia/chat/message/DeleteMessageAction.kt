package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Deletes a user message of the legacy chat through the session's [DeleteMessage] callback.
 */
class DeleteMessageAction(private val messageComponent: MessageComponent, private val action: DeleteMessage) :
    AnAction("Delete", "Delete this message", CopilotIcons.Delete) {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        action.delete(messageComponent)
    }
}
