/*
 * Defines how agent sessions, their turns and their working-set items are stored, through suspend
 * create/get/update/delete calls that each backend implements. The default methods are built from
 * those calls, and most of them also refresh the session's modifiedAt after a change. getInstance
 * picks the backend for each project. Once the feature flag reports the data migration as
 * completed, it returns the Nitrite service; until then it returns a cached migration wrapper over
 * the Nitrite and Xd services.
 */
package com.github.cyvotia.agent.session.persistence

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.session.WorkingSetItem
import com.github.cyvotia.agent.session.WorkingSetItemState
import com.github.cyvotia.agent.session.persistence.nitrite.NitriteAgentSessionPersistenceService
import com.github.cyvotia.agent.session.persistence.xodus.XdAgentSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.agent.edit.session.persistence.now
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.datetime.Instant
import java.util.concurrent.ConcurrentHashMap

interface AgentSessionPersistenceService : Disposable.Default {

    suspend fun createSession(session: PersistedAgentSession)

    suspend fun getSession(sessionId: String): PersistedAgentSession?

    suspend fun listSessions(
        user: String,
        sortOrder: SortOrder = SortOrder.DESCENDING,
        limit: Int? = null
    ): List<PersistedAgentSession>

    suspend fun listAllSessions(): List<PersistedAgentSession>

    /**
     * The block edits the loaded session in place, and every default here passes blocks that only
     * assign fields.
     */
    suspend fun updateSession(sessionId: String, block: (PersistedAgentSession) -> Unit)

    suspend fun deleteSession(sessionId: String)

    suspend fun deleteAllSessions(user: String)

    suspend fun getTurn(sessionId: String, turnId: String): PersistedAgentTurn?

    suspend fun createTurn(turn: PersistedAgentTurn)

    suspend fun updateTurn(sessionId: String, turnId: String, block: (PersistedAgentTurn) -> Unit)

    suspend fun deleteTurn(sessionId: String, turnId: String)

    suspend fun getWorkingSetItem(sessionId: String, fileUrl: String): PersistedAgentWorkingSetItem?

    suspend fun createWorkingSetItem(sessionId: String, item: PersistedAgentWorkingSetItem)

    suspend fun updateWorkingSetItem(sessionId: String, fileUrl: String, itemState: PersistedAgentWorkingSetItemState)

    suspend fun deleteWorkingSetItem(sessionId: String, fileUrl: String)

    /**
     * Takes the first entry of a descending listing limited to one row, and returns null when the
     * user has no sessions.
     */
    suspend fun getLastActiveSession(user: String): PersistedAgentSession? =
        listSessions(user, SortOrder.DESCENDING, 1).firstOrNull()

    /**
     * Unlike updateInput or renameSession, this touches only activeAt and leaves modifiedAt
     * unchanged.
     */
    suspend fun updateActiveAt(sessionId: String, activeAt: Instant = Instant.now) =
        updateSession(sessionId) { it.activeAt = activeAt }

    suspend fun updateModifiedAt(sessionId: String, modifiedAt: Instant = Instant.now) =
        updateSession(sessionId) { it.modifiedAt = modifiedAt }

    /**
     * A null input is assigned as given, and modifiedAt is set after the assignment.
     */
    suspend fun updateInput(sessionId: String, input: String?) =
        updateSessionWithModifiedAt(sessionId) { it.input = input }

    suspend fun renameSession(sessionId: String, name: PersistedAgentSessionName) =
        updateSessionWithModifiedAt(sessionId) { it.name = name }

    suspend fun renameSession(sessionId: String, name: String, source: PersistedAgentSessionNameSource) =
        renameSession(sessionId, PersistedAgentSessionName(name, source))

    suspend fun updateRating(sessionId: String, turnId: String, rating: Int) =
        updateTurnWithModifiedAt(sessionId, turnId) { it.rating = rating }

    /**
     * Soft deletion only stamps deletedAt, and restoreTurn undoes it by setting it back to null;
     * both also refresh the session's modifiedAt.
     */
    suspend fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant = Instant.now) =
        updateTurnWithModifiedAt(sessionId, turnId) { it.deletedAt = deletedAt }

    suspend fun restoreTurn(sessionId: String, turnId: String) =
        updateTurnWithModifiedAt(sessionId, turnId) { it.deletedAt = null }

    suspend fun addWorkingSetItem(sessionId: String, item: WorkingSetItem) =
        createWorkingSetItem(sessionId, item.toPersistedWorkingSetItem())

    /**
     * Working-set items are keyed by the file URL, so removal and state updates pass file.url as
     * the key.
     */
    suspend fun removeWorkingSetItem(sessionId: String, file: VirtualFile) =
        deleteWorkingSetItem(sessionId, file.url)

    suspend fun updateWorkingSetItemState(sessionId: String, file: VirtualFile, state: WorkingSetItemState) =
        updateWorkingSetItem(sessionId, file.url, state.toPersistedWorkingSetItemState())

    /**
     * Soft-deletes each turn, so a later redo can restore them with [restoreTurn].
     */
    suspend fun deleteTurns(sessionId: String, turnIds: Collection<String>) =
        turnIds.forEach { softDeleteTurn(sessionId, it) }

    /**
     * Creates the turn, or replaces a stored turn with the same id while keeping its rating.
     */
    suspend fun saveTurn(sessionId: String, turn: PersistedAgentTurn) {
        // A turn with a null id skips the lookup and is always created as new.
        val existing = turn.id?.let { getTurn(sessionId, it) }
        if (existing != null) {
            // Copies the stored rating onto the incoming turn, so a re-saved turn keeps the rating
            // it had, such as 1 staying 1.
            turn.rating = existing.rating
            // The old turn is removed before createTurn runs, so the new turn replaces it rather
            // than sitting next to it.
            deleteTurn(sessionId, existing.id!!)
        }
        createTurn(turn)
        updateModifiedAt(sessionId)
    }

    /**
     * Runs the block first, so modifiedAt always ends as now even if the block assigned it.
     */
    private suspend fun updateSessionWithModifiedAt(sessionId: String, block: (PersistedAgentSession) -> Unit) =
        updateSession(sessionId) {
            block(it)
            it.modifiedAt = Instant.now
        }

    // Updates the turn, then touches the owning session's modification time.
    private suspend fun updateTurnWithModifiedAt(sessionId: String, turnId: String, block: (PersistedAgentTurn) -> Unit) {
        updateTurn(sessionId, turnId) { block(it) }
        // This is a second write, made after the turn update has returned.
        updateModifiedAt(sessionId)
    }

    companion object {
        // Per-project migration wrappers, used until the data migration is completed.
        private val migrationServiceCache = ConcurrentHashMap<Project, AgentSessionPersistenceService>()

        fun getInstance(project: Project): AgentSessionPersistenceService {
            // The Nitrite service is resolved on every call because both branches need it.
            val ntImplement = project.service<NitriteAgentSessionPersistenceService>()
            return if (FeatureFlagManager.isDataMigrationCompleted) {
                ntImplement
            } else {
                // computeIfAbsent creates at most one wrapper for each project in the map, and the
                // disposer hooks are registered only when it is created.
                migrationServiceCache.computeIfAbsent(project) {
                    val xdImplement = project.service<XdAgentSessionPersistenceService>()
                    // Disposing either backend removes the entry, so a later call builds a new
                    // wrapper instead of reusing one that holds a disposed service.
                    Disposer.register(ntImplement) { migrationServiceCache.remove(project) }
                    Disposer.register(xdImplement) { migrationServiceCache.remove(project) }
                    MigrationAgentSessionPersistenceService(
                        project,
                        CopilotPluginService.getInstance(project).coroutineScope,
                        ntImplement,
                        xdImplement,
                    )
                }
            }
        }
    }

}
