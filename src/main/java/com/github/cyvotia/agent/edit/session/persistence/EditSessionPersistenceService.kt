package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.intellij.openapi.Disposable
import kotlinx.datetime.Instant

/**
 * Disposable.Default supplies an empty dispose, so implementations need not override it.
 */
interface EditSessionPersistenceService : Disposable.Default {
    fun createSession(session: PersistedEditSession)
    fun getSession(sessionId: String): PersistedEditSession?
    fun listSessions(
        user: String,
        sortOrder: SortOrder = SortOrder.DESCENDING,
        limit: Int? = null
    ): List<PersistedEditSession>

    /**
     * Takes no user, sort order or limit, unlike listSessions.
     */
    fun listAllSessions(): List<PersistedEditSession>

    /**
     * Default timestamps are evaluated separately on each call.
     */
    fun updateActiveAt(sessionId: String, activeAt: Instant = Instant.now)
    fun updateModifiedAt(sessionId: String, modifiedAt: Instant = Instant.now)
    fun updateInput(sessionId: String, input: String?)
    fun renameSession(sessionId: String, newName: String, source: PersistedChatSessionNameSource)
    fun deleteSession(sessionId: String)
    fun deleteAllSessions()

    fun createTurn(turn: PersistedEditTurn)
    fun getTurn(sessionId: String, turnId: String): PersistedEditTurn?
    fun updateRating(sessionId: String, turnId: String, rating: Int)
    /**
     * Marks the turn deleted at deletedAt, which defaults to the call time. restoreTurn and
     * deleteTurn are separate operations on the same turn.
     */
    fun softDeleteTurn(
        sessionId: String,
        turnId: String,
        deletedAt: Instant = Instant.now
    )

    fun restoreTurn(sessionId: String, turnId: String)
    fun deleteTurn(sessionId: String, turnId: String)

    fun createWorkingSetItem(sessionId: String, item: PersistedWorkingSetItem)
    /**
     * Working-set items are addressed by session id plus file string.
     */
    fun getWorkingSetItem(sessionId: String, file: String): PersistedWorkingSetItem?
    fun updateWorkingSetItem(sessionId: String, file: String, itemState: PersistedWorkingSetItemState)
    fun deleteWorkingSetItem(sessionId: String, file: String)
}
