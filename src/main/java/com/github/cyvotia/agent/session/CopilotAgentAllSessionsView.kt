/*
 * Routes actions from the all-sessions history list to session handling: showing the current
 * session and activating a session go to the session manager, activation running as a coroutine on
 * the supplied scope, while rename and delete requests are published synchronously on the project
 * message bus.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.session.component.AllSessionHistoryEventListener
import com.github.cyvotia.agent.session.listener.AgentSessionDeleteRequestListener
import com.github.cyvotia.agent.session.listener.AgentSessionRenameRequestListener
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CopilotAgentAllSessionsView(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
    private val sessionManager: CopilotAgentSessionManager = project.service<CopilotAgentSessionManager>(),
) : AbstractAllSessionsView(showCurrentSessionAction = {
    sessionManager.showCurrentSession()
}, sessionManager = sessionManager) {

    override val actionPerformedEventListener: AllSessionHistoryEventListener = object : AllSessionHistoryEventListener {
        override fun onActivate(sessionId: String) {
            // Launched on the supplied scope so this handler returns at once instead of waiting
            // for activation to finish.
            coroutineScope.launch {
                sessionManager.activateSession(sessionId)
            }
        }

        override fun onRename(sessionId: String, name: String) {
            // The rename is tagged with the USER name source, so listeners receive it as a
            // user-entered name.
            project.messageBus.syncPublisher(AgentSessionRenameRequestListener.TOPIC)
                .onSessionRenameRequest(sessionId, name, CopilotAgentSessionNameSource.USER)
        }

        override fun onDelete(sessionId: String) {
            // syncPublisher delivers the request to every subscriber before this call returns.
            project.messageBus.syncPublisher(AgentSessionDeleteRequestListener.TOPIC)
                .onSessionDeleteRequest(sessionId)
        }
    }
}
