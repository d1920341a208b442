/*
 * Keeps a per-project persistent record, stored in copilot.data.migration.edit.xml, of edit
 * session data still waiting to migrate. It holds a migration status plus pending session ids,
 * pending turn ids per session and pending file entries per session. The enqueue and dequeue
 * methods change these collections in place and then call incrementModificationCount, which
 * BaseState uses to notice that the state changed. Changing the collections directly would skip
 * that call.
 */
package com.github.cyvotia.agent.edit.session.persistence

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.annotations.XCollection
import com.intellij.util.xmlb.annotations.XMap

@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "EditMigrationStateService", storages = [Storage("copilot.data.migration.edit.xml")])
internal class EditMigrationStateService : SimplePersistentStateComponent<EditMigrationStateService.State>(State()) {
    class State : BaseState() {
        /**
         * Starts at NOT_STARTED for a project with no saved state.
         */
        var migrationStatus by enum(MigrationStatus.NOT_STARTED)

        @get:XCollection
        val pendingSessionIds by stringSet()

        // session / turn id
        @get:XMap
        val pendingTurns by map<String, MutableSet<String>>()

        // session / file uri
        @get:XMap
        val pendingWorkingSetItems by map<String, MutableSet<String>>()

        fun enqueueSessionId(id: String) {
            pendingSessionIds.add(id)
            incrementModificationCount()
        }

        fun enqueueTurn(sessionId: String, turnId: String) {
            // Creates the session's set on first use, so enqueuing turns t1 and t2 for session s
            // gives s -> {t1, t2}. A repeated turn id collapses into the set.
            pendingTurns.computeIfAbsent(sessionId) { mutableSetOf() }.add(turnId)
            incrementModificationCount()
        }

        fun enqueueWorkingSetItem(sessionId: String, fileUrl: String) {
            // Same per-session grouping as turns, keyed by file URL, so adding the same file twice
            // leaves one entry.
            pendingWorkingSetItems.computeIfAbsent(sessionId) { mutableSetOf() }.add(fileUrl)
            incrementModificationCount()
        }

        fun dequeueSessionId(id: String) {
            pendingSessionIds.remove(id)
            incrementModificationCount()
        }

        fun dequeueTurnId(sessionId: String, turnId: String) {
            pendingTurns[sessionId]?.remove(turnId)
            // Drops the session key once its last turn is gone, so the map keeps no empty sets.
            // Removing an unknown turn or session changes nothing but still bumps the modification
            // count.
            if (pendingTurns[sessionId]?.isEmpty() == true) {
                pendingTurns.remove(sessionId)
            }
            incrementModificationCount()
        }

        fun dequeueWorkingSetItem(sessionId: String, fileUrl: String) {
            pendingWorkingSetItems[sessionId]?.remove(fileUrl)
            // Same cleanup as for turns: a session with no pending files loses its key.
            if (pendingWorkingSetItems[sessionId]?.isEmpty() == true) {
                pendingWorkingSetItems.remove(sessionId)
            }
            incrementModificationCount()
        }
    }
}
