/*
 * Context-menu item that opens a confirmation dialog for this session and, only if the user
 * confirms, publishes a delete request for it and then runs any registered post-dialog callbacks.
 * Cancelling does nothing.
 */
package com.github.cyvotia.chat.session.component.context.menu

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.component.dialog.DeleteDialog
import com.github.cyvotia.chat.session.listener.ChatSessionDeleteRequestListener
import com.intellij.openapi.project.Project
import javax.swing.JMenuItem

class DeleteConversationOption(project: Project?, chatSession: ChatSession) :
    JMenuItem(
        CopilotBundle.get("copilot.chat.session.action.delete.conversation"),
        CopilotIcons.Delete
    ), PostDialogActionExecutor {
    /**
     * The owner of the menu fills this list. The callbacks run in insertion order, once the delete
     * request has been published.
     */
    override val postDialogActions: MutableList<() -> Unit> = mutableListOf()

    init {
        addActionListener {
            // showAndGet blocks until the dialog closes. It returns true only when the Delete
            // button is pressed.
            DeleteDialog(chatSession, false).showAndGet().let {
                if (it) {
                    ChatSessionDeleteRequestListener.onSessionDeleteRequest(project, chatSession)
                    postDialogActions.forEach { action -> action() }
                }
            }
        }
    }
}
