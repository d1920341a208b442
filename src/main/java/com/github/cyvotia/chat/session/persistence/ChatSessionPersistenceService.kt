/*
 * Defines the storage contract for chat sessions and their turns. It covers creating, reading,
 * renaming and deleting sessions, per-scope selected models, turn ratings and draft input. Callers
 * obtain an implementation through the factory function of the same name.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.utils.getNow

import kotlinx.datetime.Instant

interface ChatSessionPersistenceService {

    fun persistSession(session: PersistedChatSession)
    fun updateSelectedModel(scope: ModelScope, model: String)
    fun getSelectedModel(scope: ModelScope): String?
    fun getAllSelectedModels(): Map<ModelScope, String>
    fun getSession(sessionId: String): PersistedChatSession?
    fun getSessions(sortOrder: SortOrder = SortOrder.DESCENDING, limit: Int? = null): List<PersistedChatSession>
    /**
     * The default timestamp is evaluated at the call site on each call that omits it.
     */
    fun updateActiveAt(sessionId: String, activeAt: Instant = Instant.getNow())
    fun updateModifiedAt(sessionId: String, modifiedAt: Instant = Instant.getNow())
    fun renameSession(sessionId: String, newName: String, source: PersistedChatSessionNameSource)

    fun getTurn(turnId: String): PersistedTurn?
    fun persistTurn(turn: PersistedTurn)
    fun updateRating(turnId: String, rating: Int)
    fun updateInput(sessionId: String, input: String?)
    fun deleteSession(sessionId: String)
    fun deleteAllSessions()
    fun deleteTurn(turnId: String)
    /**
     * Unlike deleteTurn, this takes the owning session id as well as a deletion time.
     */
    fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant = Instant.getNow())

    fun dispose()
}
