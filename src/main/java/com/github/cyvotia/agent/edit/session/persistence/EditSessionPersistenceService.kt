/*
 * Defines the contract for storing edit sessions, their turns and working set items, and chooses
 * which implementation a project gets. When FeatureFlagManager reports the data migration as
 * completed, callers get the NitriteEditSessionPersistenceService project service directly.
 * Otherwise they get a MigrationEditSessionPersistenceService that wraps that service as the new
 * implementation and XdEditSessionPersistenceService as the old one. This wrapper is built once
 * per project and cached. Timestamp parameters default to the current system clock through
 * Instant.now.
 */
package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.intellij.openapi.Disposable
import kotlinx.datetime.Instant
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.edit.session.persistence.nitrite.NitriteEditSessionPersistenceService
import com.github.cyvotia.agent.edit.session.persistence.xodus.XdEditSessionPersistenceService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.datetime.Clock

interface EditSessionPersistenceService : Disposable.Default {
    fun createSession(session: PersistedEditSession)
    fun getSession(sessionId: String): PersistedEditSession?
    fun listSessions(
        user: String,
        sortOrder: SortOrder = SortOrder.DESCENDING,
        limit: Int? = null
    ): List<PersistedEditSession>

    fun listAllSessions(): List<PersistedEditSession>

    /**
     * Default arguments are evaluated at each call, so an omitted timestamp takes the time of that
     * call.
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
    fun softDeleteTurn(
        sessionId: String,
        turnId: String,
        deletedAt: Instant = Instant.now
    )

    fun restoreTurn(sessionId: String, turnId: String)
    fun deleteTurn(sessionId: String, turnId: String)

    fun createWorkingSetItem(sessionId: String, item: PersistedWorkingSetItem)
    fun getWorkingSetItem(sessionId: String, file: String): PersistedWorkingSetItem?
    fun updateWorkingSetItem(sessionId: String, file: String, itemState: PersistedWorkingSetItemState)
    fun deleteWorkingSetItem(sessionId: String, file: String)
}

/**
 * A getter rather than a stored value, so it reads Clock.System.now() on every access.
 */
internal val Instant.Companion.now: Instant
    get() = Clock.System.now()

/**
 * Extension function to get the [EditSessionPersistenceService] for a [Project].
 *
 * During migration (when [FeatureFlagManager.isDataMigrationCompleted] is false), returns a
 * [MigrationEditSessionPersistenceService] wrapper that is cached per project.
 */
fun Project.editSessionPersistenceService(): EditSessionPersistenceService {
    // Looked up before the flag check because both branches need it. A missing service throws
    // instead of yielding null.
    val ntImplement = getService(NitriteEditSessionPersistenceService::class.java)
        ?: throw serviceNotFoundError(this, NitriteEditSessionPersistenceService::class.java)

    return if (FeatureFlagManager.isDataMigrationCompleted) {
        ntImplement
    } else {
        // computeIfAbsent on the concurrent map builds the wrapper at most once per cached
        // project, so repeated calls return the same instance.
        migrationServiceCache.computeIfAbsent(this) {
            val xdImplement = getService(XdEditSessionPersistenceService::class.java)
                ?: throw serviceNotFoundError(this, XdEditSessionPersistenceService::class.java)

            // Disposing either underlying service evicts the entry, so a later call during
            // migration builds a new wrapper instead of reusing one that holds a disposed service.
            Disposer.register(ntImplement) { migrationServiceCache.remove(this) }
            Disposer.register(xdImplement) { migrationServiceCache.remove(this) }

            MigrationEditSessionPersistenceService(
                project = this,
                coroutineScope = CopilotPluginService.getInstance(this).coroutineScope,
                newImplementation = ntImplement,
                oldImplementation = xdImplement,
            )
        }
    }
}

fun EditSessionPersistenceService.getLastActiveSession(user: String): PersistedEditSession? {
    // Requests at most one session in descending order and returns it, or null when the user has
    // none.
    return listSessions(user, SortOrder.DESCENDING, 1).firstOrNull()
}

/**
 * Cache for migration service instances per project.
 * Entries are removed when the underlying services are disposed.
 */
private val migrationServiceCache = ConcurrentHashMap<Project, EditSessionPersistenceService>()
