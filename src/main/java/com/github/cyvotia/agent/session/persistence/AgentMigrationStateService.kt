/*
 * Persists, per project, a migration status and the sessions, turns and working-set files still
 * waiting to be handled, storing the nested State in the named XML file. Callers add items with
 * the enqueue methods and drop them with the dequeue methods, and each such call bumps the
 * modification count so the change is saved.
 */
package com.github.cyvotia.agent.session.persistence

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.annotations.XCollection
import com.intellij.util.xmlb.annotations.XMap

@Service(Service.Level.PROJECT)
@State(name = "AgentMigrationStateService", storages = [Storage("copilot.data.migration.agent.xml")])
internal class AgentMigrationStateService : SimplePersistentStateComponent<AgentMigrationStateService.State>(State()) {
    internal class State : BaseState() {
        /**
         * Stays NOT_STARTED until a caller assigns another status.
         */
        var migrationStatus: MigrationStatus by enum(MigrationStatus.NOT_STARTED)
        @get:XCollection
        val pendingSessionIds: MutableSet<String> by stringSet()
        @get:XMap
        val pendingTurns: MutableMap<String, MutableSet<String>> by map()
        @get:XMap
        val pendingWorkingSetItems: MutableMap<String, MutableSet<String>> by map()

        fun enqueueSessionId(id: String) {
            pendingSessionIds += id
            incrementModificationCount()
        }

        fun enqueueTurn(sessionId: String, turnId: String) {
            // The first turn for a session creates an insertion-ordered set under its id, and the
            // set ignores a repeated turn id.
            pendingTurns.computeIfAbsent(sessionId) { linkedSetOf() }.add(turnId)
            incrementModificationCount()
        }

        fun enqueueWorkingSetItem(sessionId: String, fileUrl: String) {
            pendingWorkingSetItems.computeIfAbsent(sessionId) { linkedSetOf() }.add(fileUrl)
            incrementModificationCount()
        }

        fun dequeueSessionId(id: String) {
            pendingSessionIds.remove(id)
            incrementModificationCount()
        }

        fun dequeueTurnId(sessionId: String, turnId: String) {
            pendingTurns[sessionId]?.remove(turnId)
            // Drops a session key once its last turn is removed, so {s1:[t1]} minus t1 leaves an
            // empty map rather than {s1:[]}.
            if (pendingTurns[sessionId]?.isEmpty() == true) pendingTurns.remove(sessionId)
            incrementModificationCount()
        }

        fun dequeueWorkingSetItem(sessionId: String, fileUrl: String) {
            pendingWorkingSetItems[sessionId]?.remove(fileUrl)
            // Uses the same empty-key cleanup as turns, so finished sessions leave no entries.
            if (pendingWorkingSetItems[sessionId]?.isEmpty() == true) pendingWorkingSetItems.remove(sessionId)
            incrementModificationCount()
        }
    }
}
