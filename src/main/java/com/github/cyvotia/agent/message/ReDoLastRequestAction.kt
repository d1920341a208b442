/*
 * Toolbar action that asks the session to resend its last request by publishing on the message bus
 * taken from the event's data context. It is shown only while the session controller reports a
 * request that can be redone.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.session.CopilotAgentSessionController
import com.github.cyvotia.agent.session.listener.RedoLastRequestListener
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class ReDoLastRequestAction(private val copilotAgentSessionController: CopilotAgentSessionController) :
    AnAction(
        "Redo Last Request",
        "Redo the last request made to the Copilot agent",
        AllIcons.Actions.Redo
    ) {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(event: AnActionEvent) {
        // If the data context carries no message bus, the click is silently ignored.
        event.dataContext.getData(CopilotAgentDataKeys.MESSAGE_BUS)?.let {
            it.syncPublisher(RedoLastRequestListener.TOPIC)?.onRedoLastRequest()
        }
    }

    override fun update(event: AnActionEvent) {
        // Hidden and disabled as well as enabled and shown together, re-evaluated on the EDT on
        // each update.
        event.presentation.isEnabledAndVisible = copilotAgentSessionController.haveRequestToRedo()
        super.update(event)
    }
}
