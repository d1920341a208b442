/*
 * Action that clears every agent session, but only after the user confirms. It shows the delete
 * dialog in its all-sessions mode and, on approval, publishes a delete-all request on the project
 * message bus for listeners to carry out.
 */
package com.github.cyvotia.agent.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.session.listener.AgentSessionDeleteRequestListener
import com.github.cyvotia.chat.session.component.dialog.DeleteDialog
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class DeleteAllAgentSessionsAction : AnAction(
	CopilotBundle.get("copilot.chat.session.action.delete.all.conversations"),
	CopilotBundle.get("copilot.chat.session.action.delete.all.conversations.description"),
	CopilotIcons.Delete
) {
	override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

	override fun actionPerformed(e: AnActionEvent) {
		// Without a project there is no bus to publish on, so nothing happens. The dialog gets no
		// session name because it covers all sessions.
		e.project?.also { project ->
			if (DeleteDialog(sessionName = null, all = true).showAndGet()) {
				// Reached only when showAndGet returns true, that is, when the user confirmed.
				// Cancelling publishes nothing.
				project.messageBus.syncPublisher(AgentSessionDeleteRequestListener.TOPIC).onAllSessionDeleteRequest()
			}
		}
	}
}
