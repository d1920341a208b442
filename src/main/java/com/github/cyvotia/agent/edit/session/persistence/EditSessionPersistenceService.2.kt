package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.edit.session.persistence.nitrite.NitriteEditSessionPersistenceService
import com.github.cyvotia.agent.edit.session.persistence.xodus.XdEditSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

internal val Instant.Companion.now: Instant
    get() = Clock.System.now()

/**
 * Extension function to get the [EditSessionPersistenceService] for a [Project].
 *
 * During migration (when [FeatureFlagManager.isDataMigrationCompleted] is false), returns a
 * [MigrationEditSessionPersistenceService] wrapper that is cached per project.
 */
fun Project.editSessionPersistenceService(): EditSessionPersistenceService {
    // The Nitrite service is needed on both paths, so a missing one throws before the flag is
    // checked.
    val ntImplement = getService(NitriteEditSessionPersistenceService::class.java)
        ?: throw serviceNotFoundError(this, NitriteEditSessionPersistenceService::class.java)

    return if (FeatureFlagManager.isDataMigrationCompleted()) {
        ntImplement
    } else {
        // computeIfAbsent keeps a single wrapper per project even when callers race.
        migrationServiceCache.computeIfAbsent(this) {
            val xdImplement = getService(XdEditSessionPersistenceService::class.java)
                ?: throw serviceNotFoundError(this, XdEditSessionPersistenceService::class.java)

            // Dropping the entry when either wrapped service is disposed stops later calls from
            // getting a wrapper around disposed services, so a fresh one is built instead.
            Disposer.register(ntImplement as Disposable) { migrationServiceCache.remove(this) }
            Disposer.register(xdImplement as Disposable) { migrationServiceCache.remove(this) }

            MigrationEditSessionPersistenceService(
                project = this,
                coroutineScope = CopilotPluginService.getInstance(this).coroutineScope,
                ntImplement = ntImplement,
                xdImplement = xdImplement,
            )
        }
    }
}

fun EditSessionPersistenceService.getLastActiveSession(user: String): PersistedEditSession? {
    // Limit 1 fetches only the first session in descending order; null when the user has none.
    return listSessions(user, SortOrder.DESCENDING, 1).firstOrNull()
}

/**
 * Cache for migration service instances per project.
 * Entries are removed when the underlying services are disposed.
 */
private val migrationServiceCache = ConcurrentHashMap<Project, EditSessionPersistenceService>()
