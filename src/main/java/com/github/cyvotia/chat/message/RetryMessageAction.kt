/*
 * An IDE action labelled Retry with a refresh icon. When triggered, it passes its fixed message
 * component to the supplied RetryMessage callback.
 */
package com.github.cyvotia.chat.message

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class RetryMessageAction(private val messageComponent: MessageComponent, val action: RetryMessage) :
    AnAction("Retry", "Retry this response", AllIcons.Actions.Refresh) {

    /**
     * Returning EDT makes the platform call update on the event dispatch thread, where it reads
     * the component's chat message.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        action.retry(messageComponent)
    }

    override fun update(e: AnActionEvent) {
        // The action is both hidden and disabled while the message content is empty.
        e.presentation.setEnabledAndVisible(messageComponent.chatMessage.content.isNotEmpty())

        super.update(e)
    }
}
