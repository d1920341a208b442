/*
 * Toolbar action that asks for the recent agent session history by publishing a request on the
 * project message bus. Showing the history is left to the subscribers on the history topic.
 */
package com.github.cyvotia.agent.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.session.listener.AgentSessionHistoryRequestListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class AgentSessionHistoryAction : AnAction(
	CopilotBundle.get("copilot.chat.session.action.conversation.history"),
	CopilotBundle.get("copilot.chat.session.action.conversation.history.description"),
	CopilotIcons.History
) {
	override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

	override fun actionPerformed(e: AnActionEvent) {
		// If the event carries no project, the call chain stops and nothing is published.
		e.project?.messageBus?.syncPublisher(AgentSessionHistoryRequestListener.TOPIC)?.onRecentSessionHistoryRequest()
	}
}
