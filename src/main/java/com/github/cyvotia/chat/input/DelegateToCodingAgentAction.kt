/*
 * An icon action with no text: triggering it only runs the callback passed to the constructor. Its
 * description comes from the resource bundle.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class DelegateToCodingAgentAction(
    private val delegateToCodingAgentAction: () -> Unit,
) : AnAction(
    null,
    CopilotBundle.get("copilot.chat.input.delegate.to.coding.agent.action.description"),
    CopilotIcons.SendToCodingAgent,
) {

    override fun getActionUpdateThread(): ActionUpdateThread {
        // Calls to update() for this action are made on the event dispatch thread.
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        delegateToCodingAgentAction()
    }
}
