/*
 * Per-message action that publishes a restore-to-checkpoint request for its message and component
 * on the message bus from the event's data context. It appears only while that message reports a
 * restorable working set.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.session.listener.RestoreToCheckpointListener
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class RestoreAction(
    private val copilotAgentMessage: CopilotAgentMessage,
    private val messageComponent: CopilotAgentMessageComponent
) :
    AnAction("Restore to Checkpoint", "Restore files to checkpoint content", AllIcons.Actions.Undo) {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(event: AnActionEvent) {
        // With no message bus in the data context the action does nothing.
        event.dataContext.getData(CopilotAgentDataKeys.MESSAGE_BUS)?.let {
            it.syncPublisher(RestoreToCheckpointListener.TOPIC)?.onRestoreToCheckpoint(
                messageComponent,
                copilotAgentMessage
            )
        }
    }

    override fun update(event: AnActionEvent) {
        // Re-checked on the EDT each update, so the button disappears once the message no longer
        // has a restorable working set.
        event.presentation.isEnabledAndVisible = copilotAgentMessage.hasRestorableWorkingSet
        super.update(event)
    }
}
