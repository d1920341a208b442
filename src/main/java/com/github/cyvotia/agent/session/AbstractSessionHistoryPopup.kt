/*
 * Shows a popup listing the current session and a few recent ones from the session manager. The
 * records are gathered in the caller's coroutine context, and the popup is built and shown on the
 * EDT just below the given component. Clicks in the popup go to a subclass-provided listener and
 * also close the popup.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.session.component.SessionHistoryPopupComponent
import com.github.cyvotia.agent.session.component.SessionHistoryPopupEventListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class AbstractSessionHistoryPopup<TSession, TSessionEvent>(
    private val sessionManager: SessionManager<TSession, TSessionEvent>
) where TSession : Session {
    /**
     * Used both to narrow the popup's minimum width on each side and as its left offset, so the
     * popup sits inset by this amount.
     */
    private val horizontalMargin = 16
    /**
     * Maximum number of recent sessions requested from listSessions; the current session is passed
     * separately.
     */
    private val recentSessionsLimit = 5

    /**
     * Suspends while sessions are read, then switches to the EDT only for the Swing work.
     */
    suspend fun show(sessionComponent: Component) {
        val currentSession = sessionManager.currentSession.toSessionHistoryRecord()
        val recentSessions = sessionManager.listSessions(recentSessionsLimit).map { it.toSessionHistoryRecord() }
        val sessionHistoryPopupComponent = SessionHistoryPopupComponent(currentSession, recentSessions)
        // Popup creation and display touch Swing components, so they run on the EDT.
        withContext(Dispatchers.EDT) {
            // The minimum width is the component width minus both margins, for example 400 gives
            // 400 - 32 = 368, with zero minimum height.
            val popup = JBPopupFactory.getInstance()
                .createComponentPopupBuilder(sessionHistoryPopupComponent, null)
                .setFocusable(true)
                .setRequestFocus(true)
                .setCancelKeyEnabled(true)
                .setMinSize(Dimension(sessionComponent.width - horizontalMargin * 2, 0))
                .createPopup()
            // The subclass listener is registered before the cancel listener.
            sessionHistoryPopupComponent.addEventListener(actionPerformedEventListener)
            // Every action also closes the popup, whatever the subclass listener does.
            sessionHistoryPopupComponent.addEventListener(cancelPopupWhenActionPerformed(popup))
            // Places the popup 16 px right of the component's left edge and 28 px below its top,
            // in screen coordinates.
            popup.showInScreenCoordinates(
                sessionComponent,
                Point(
                    sessionComponent.locationOnScreen.x + horizontalMargin,
                    sessionComponent.locationOnScreen.y + 28
                )
            )
        }
    }

    /**
     * Convert a [Session] to a displayable [SessionHistoryRecord].
     */
    private fun TSession.toSessionHistoryRecord(): SessionHistoryRecord =
        SessionHistoryRecord(this.id, this.name.value, this.modifiedAt)

    /**
     * The action-performed event listener for session-history popup.
     */
    protected abstract val actionPerformedEventListener: SessionHistoryPopupEventListener

    /**
     * Creates a listener that cancels [popup] on any of the session-history popup component's action performed events.
     */
    private fun cancelPopupWhenActionPerformed(popup: JBPopup) = object : SessionHistoryPopupEventListener {
        override fun onViewAll() = popup.cancel()
        override fun onActivate(sessionId: String) = popup.cancel()
        override fun onRename(sessionId: String, name: String) = popup.cancel()
        override fun onDelete(sessionId: String) = popup.cancel()
    }
}
