/*
 * Action that requests a new agent session by publishing on the project message bus. It hides
 * itself while the current session still looks freshly created. Because it is DumbAware, it stays
 * available while indexing runs.
 */
package com.github.cyvotia.agent.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.agent.session.listener.AgentSessionCreateRequestListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

/**
 * alwaysEnable lets a caller keep the action shown even for an untouched session.
 */
class NewAgentSessionAction(
	private val alwaysEnable: Boolean = false
) : AnAction(
	CopilotBundle.get("copilot.agent.session.action.new.conversation"),
	CopilotBundle.get("copilot.agent.session.action.new.conversation.description"),
	CopilotIcons.NewThread
),
	DumbAware {

	override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

	override fun actionPerformed(e: AnActionEvent) {
		e.project?.messageBus?.syncPublisher(AgentSessionCreateRequestListener.TOPIC)?.onAgentSessionCreateRequest()
	}

	override fun update(e: AnActionEvent) {
		// The session is read from the data context. When there is none, the presentation keeps
		// its prior state and only super.update runs.
		val session = e.dataContext.getData(CopilotAgentDataKeys.SESSION) as? CopilotAgentSession
		session?.let {
			// The action is shown when forced, when the session has more than one message, or when
			// its name differs from the default new-conversation title. For example, one message
			// with the default name hides it.
			e.presentation.isEnabledAndVisible =
				alwaysEnable || session.messages.size > 1 || session.name.value != CopilotBundle.get(
					"copilot.agent.session.action.new.conversation",
				)
		}
		super.update(e)
	}
}
