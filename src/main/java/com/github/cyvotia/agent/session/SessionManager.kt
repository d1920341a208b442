/*
 * Creates, lists, looks up, deletes and activates sessions of type TSession, and exposes the
 * current session and a UI component; invokeEvent takes caller-defined events.
 */
package com.github.cyvotia.agent.session

import javax.swing.JComponent

interface SessionManager<TSession: Session, TSessionEvent> {
    val component: JComponent
    val currentSession: TSession

    fun invokeEvent(event: TSessionEvent)
    fun isEnabled(): Boolean

    /**
     * Null when no session with this id is known.
     */
    suspend fun getSession(id: String): TSession?
    suspend fun listSessions(limit: Int? = null): List<TSession>
    /**
     * init is a lambda with the new session as receiver, and its default does nothing.
     */
    suspend fun createSession(init: TSession.() -> Unit = {}): TSession
    suspend fun deleteSession(id: String)
    suspend fun activateSession(id: String): TSession
    suspend fun activateSession(session: TSession): TSession
}
