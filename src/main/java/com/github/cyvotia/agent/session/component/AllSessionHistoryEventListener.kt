/*
 * Callbacks for activating, renaming and deleting a saved session by id.
 */
package com.github.cyvotia.agent.session.component

interface AllSessionHistoryEventListener {
    fun onActivate(sessionId: String)
    fun onRename(sessionId: String, name: String)
    fun onDelete(sessionId: String)
}
