package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.chat.utils.copyToClipBoard
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Copies the message's markdown text to the clipboard and confirms with a notification. The text
 * is read when the action runs, so a streamed answer is copied as far as it has arrived.
 */
class CopyMarkdownContentsAction(private val chatMessage: ChatMessage) :
    AnAction("Copy Message Contents", "Copy message markdown to clipboard", CopilotIcons.Copy) {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        copyToClipBoard(chatMessage.content)
        CopilotNotifications.createFullContentNotification(
            CopilotBundle.get("copilot.chat.debug.copy.title"),
            CopilotBundle.get("copilot.chat.debug.copy.text"),
            NotificationType.INFORMATION,
            true,
        ).notify(e.project)
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = chatMessage.content.isNotEmpty()
    }
}
