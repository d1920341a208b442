package com.github.cyvotia.agent.edit.session

import com.intellij.openapi.project.Project

/**
 * A manager for edit sessions.
 */
interface SessionManager {
    /**
     * Get the project.
     */
    val project: Project

    /**
     * Delete a given edit session.
     *
     * @param editSession The edit session
     */
    fun deleteEditSession(editSession: EditSession)

    /**
     * Delete all edit sessions.
     */
    fun deleteAllEditSessions()

    /**
     * Get the edit sessions.
     *
     * @param limit if provided, the limit the size of the returned list
     */
    fun getEditSessions(limit: Int? = null): List<EditSession>

    /**
     * Unlock a given session.
     *
     * @param editSession The edit session
     */
    fun unlockSession(editSession: EditSession)

    /**
     * Lock a given session.
     *
     * @param editSession The edit session
     */
    fun lockSession(editSession: EditSession)

    /**
     * Add an unlock listener.
     *
     * @param editUnlockListener The unlock listener
     */
    fun addUnlockListener(editUnlockListener: EditUnlockListener)

    /**
     * Add a lock listener.
     *
     * @param editLockListener The lock listener
     */
    fun addLockListener(editLockListener: EditLockListener)

    /**
     * Check if the edits session is unlocked.
     *
     * @param editSession The edits session
     */
    fun isUnlocked(editSession: EditSession): Boolean
}
