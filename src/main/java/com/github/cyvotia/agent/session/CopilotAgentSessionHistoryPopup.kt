/*
 * A session history popup for agent sessions, built on the shared abstract popup with the
 * project's session manager. Its listener turns view-all, rename and delete actions into
 * message-bus requests. Activation goes straight to the session manager.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.session.component.SessionHistoryPopupEventListener
import com.github.cyvotia.agent.session.listener.AgentSessionDeleteRequestListener
import com.github.cyvotia.agent.session.listener.AgentSessionHistoryRequestListener
import com.github.cyvotia.agent.session.listener.AgentSessionRenameRequestListener
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CopilotAgentSessionHistoryPopup(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
    private val sessionManager: CopilotAgentSessionManager = project.service(),
) : AbstractSessionHistoryPopup<CopilotAgentSession, Nothing>(sessionManager) {

    override val actionPerformedEventListener: SessionHistoryPopupEventListener = object : SessionHistoryPopupEventListener {
        override fun onViewAll() {
            // syncPublisher delivers the request to subscribers before this call returns.
            project.messageBus.syncPublisher(AgentSessionHistoryRequestListener.TOPIC).onAllSessionHistoryRequest()
        }

        override fun onActivate(sessionId: String) {
            // Activation runs in the supplied coroutine scope, so this listener returns before
            // activation finishes.
            coroutineScope.launch {
                sessionManager.activateSession(sessionId)
            }
        }

        override fun onRename(sessionId: String, name: String) {
            // The new name is tagged as USER-sourced, which tells it apart from names set by other
            // sources.
            project.messageBus.syncPublisher(AgentSessionRenameRequestListener.TOPIC)
                .onSessionRenameRequest(sessionId, name, CopilotAgentSessionNameSource.USER)
        }

        override fun onDelete(sessionId: String) {
            project.messageBus.syncPublisher(AgentSessionDeleteRequestListener.TOPIC)
                .onSessionDeleteRequest(sessionId)
        }
    }
}
