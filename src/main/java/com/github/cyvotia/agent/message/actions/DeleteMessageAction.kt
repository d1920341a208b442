/*
 * Deletes the message in the action's data context by publishing it on the DeleteMessageListener
 * topic of the message bus from the same context. If either the message or the bus is missing, it
 * does nothing.
 */
package com.github.cyvotia.agent.message.actions

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Delete message action.
 */
class DeleteMessageAction : AnAction("Delete", "Delete this message", CopilotIcons.Delete) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        val message = e.dataContext.getData(CopilotAgentDataKeys.MESSAGE) ?: return
        val messageBus: CopilotMessageBus = e.dataContext.getData(CopilotAgentDataKeys.MESSAGE_BUS) ?: return
        // This action only publishes, and removing the message is up to whoever subscribes to the
        // topic.
        messageBus.syncPublisher(DeleteMessageListener.TOPIC).delete(message)
    }
}
