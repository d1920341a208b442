package com.github.cyvotia.agent.session.component

/**
 * Callbacks from SessionHistoryPopupComponent. Session events are keyed by session id; onViewAll
 * asks for the full session list.
 */
interface SessionHistoryPopupEventListener {
    fun onViewAll()
    fun onActivate(sessionId: String)
    fun onRename(sessionId: String, name: String)
    fun onDelete(sessionId: String)
}
