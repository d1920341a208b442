package com.github.cyvotia.agent.session.component

/**
 * Callbacks from SessionHistoryPopupComponent: the session events of AllSessionHistoryEventListener,
 * and onViewAll, which asks for the full session list.
 */
interface SessionHistoryPopupEventListener : AllSessionHistoryEventListener {
    fun onViewAll()
}
