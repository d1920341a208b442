/*
 * Adds an action that copies a message's first Markdown content to the clipboard and then shows an
 * information notification. update shows the action only for Ask-mode messages whose markdown is
 * non-empty. actionPerformed reads the message from the data context again and does nothing if
 * there is no message or no Markdown part.
 */
package com.github.cyvotia.agent.message.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.input.ChatMode
import com.github.cyvotia.chat.utils.copyToClipBoard
import com.github.cyvotia.platform.utils.getBestProject
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager

class CopyMessageContentsAction : AnAction("Copy Message Contents",
    "Copy message markdown to clipboard",
    CopilotIcons.Copy
) {
    /**
     * update and actionPerformed read the data context and change the presentation on the UI
     * thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        val message = e.dataContext.getData(CopilotAgentDataKeys.MESSAGE) ?: return
        // Only the first Markdown part is copied, and any other parts are ignored.
        val content = message.contents.filterIsInstance<MessageContent.Markdown>().firstOrNull() ?: return

        copyToClipBoard(content.data.text)

        val notification = CopilotNotifications.createFullContentNotification(
            CopilotBundle.get("copilot.chat.debug.copy.title"),
            CopilotBundle.get("copilot.chat.debug.copy.text"),
            NotificationType.INFORMATION,
            true
        )
        // The notification goes to the project chosen by getBestProject, not to the event's
        // project.
        notification.notify(ProjectManager.getInstance().getBestProject())
    }

    override fun update(e: AnActionEvent) {
        super.update(e)

        // With no message in the context, the presentation is left as super.update set it.
        val message = e.dataContext.getData(CopilotAgentDataKeys.MESSAGE) ?: return
        // A null chatMode stays null here, so the Ask check fails and the action is hidden.
        val chatMode = message.chatMode?.let(ChatMode.Companion::fromString)
        val content = message.contents.filterIsInstance<MessageContent.Markdown>().firstOrNull()
        // Only offered in Ask mode when there is non-empty markdown to copy
        e.presentation.isEnabledAndVisible = chatMode == ChatMode.Ask && content?.data?.text?.isNotEmpty() == true
    }
}
