package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.session.component.AllSessionHistoryEventListener
import com.github.cyvotia.agent.session.component.ViewAllSessionsComponent
import javax.swing.JComponent

/**
 * The full session list shown in place of the current session; Back (or Escape) runs
 * [showCurrentSessionAction].
 */
abstract class AbstractAllSessionsView(
    private val showCurrentSessionAction: () -> Unit,
    private val sessionManager: SessionManager<out Session, *>,
) {
    /**
     * Receives activate, rename and delete events from the list.
     */
    protected abstract val actionPerformedEventListener: AllSessionHistoryEventListener

    /**
     * Reads the sessions in the caller's context and builds the pane.
     */
    suspend fun createPane(): JComponent {
        val currentSession = sessionManager.currentSession.toSessionHistoryRecord()
        val allSessions = sessionManager.listSessions(null).map { it.toSessionHistoryRecord() }
        return ViewAllSessionsComponent(currentSession, allSessions, showCurrentSessionAction).apply {
            addEventListener(actionPerformedEventListener)
        }
    }

    private fun Session.toSessionHistoryRecord(): SessionHistoryRecord =
        SessionHistoryRecord(id, name.value, modifiedAt)
}
