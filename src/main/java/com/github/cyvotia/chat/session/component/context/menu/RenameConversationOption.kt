/*
 * Context-menu item that opens a rename dialog prefilled with the session's current name. If the
 * user confirms, it publishes a user-sourced rename request, then updates the visible label and
 * the session name and runs the post-dialog callbacks.
 */
package com.github.cyvotia.chat.session.component.context.menu

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.ChatSessionNameSource
import com.github.cyvotia.chat.session.component.ChatSessionOption
import com.github.cyvotia.chat.session.component.dialog.RenameDialog
import com.github.cyvotia.chat.session.listener.ChatSessionRenameRequestListener
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.util.ApplicationUtil
import javax.swing.JMenuItem

class RenameConversationOption(chatSession: ChatSession, chatSessionOption: ChatSessionOption) :
    JMenuItem(
        CopilotBundle.get("copilot.chat.session.action.rename.conversation"),
        CopilotIcons.Edit
    ), PostDialogActionExecutor {
    override val postDialogActions: MutableList<() -> Unit> = mutableListOf()

    init {
        addActionListener {
            val renameDialog = RenameDialog(chatSession.name.value)
            if (renameDialog.showAndGet()) {
                // A present controller is cast to ChatSessionController. The project falls back
                // from the controller's manager project, to the current-project lookup, to the
                // imported project value, because the rename request needs a non-null Project.
                chatSession.controller?.let { chatSession.controller as ChatSessionController }.let {
                    ChatSessionRenameRequestListener.onSessionRenameRequest(
                        it?.chatSessionManager?.project ?: ApplicationUtil.findCurrentProject() ?: project,
                        chatSession,
                        renameDialog.textField.text,
                        ChatSessionNameSource.USER
                    )
                }.apply {
                    // This block runs after the synchronous publish has returned. It sets the
                    // label before the session name, then runs the callbacks, then revalidates and
                    // repaints so the new text is laid out.
                    chatSessionOption.textComponent.text = renameDialog.textField.text
                    chatSession.name.renameByUser(renameDialog.textField.text)
                    postDialogActions.forEach { action -> action() }
                    chatSessionOption.revalidate()
                    chatSessionOption.repaint()
                }
            }
        }
    }
}
