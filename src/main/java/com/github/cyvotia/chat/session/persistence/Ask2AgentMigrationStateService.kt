/*
 * Persists, per project, the progress of the ask-to-agent data migration in its own XML storage
 * file. It stores a status and two sets of session and turn ids still waiting. Every enqueue or
 * dequeue helper changes a set and then bumps the modification count so the platform saves the
 * change.
 */
package com.github.cyvotia.chat.session.persistence

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.annotations.XCollection

@Service(Service.Level.PROJECT)
@State(name = "Ask2AgentMigrationStateService", storages = [Storage("copilot.data.migration.ask2agent.xml")])
internal class Ask2AgentMigrationStateService :
    SimplePersistentStateComponent<Ask2AgentMigrationStateService.State>(State()) {

    internal class State : BaseState() {
        /**
         * Starts at NOT_STARTED when no stored state exists yet.
         */
        var migrationStatus by enum(MigrationStatus.NOT_STARTED)

        @get:XCollection
        val pendingSessionIds by stringSet()

        @get:XCollection
        val pendingTurnIds by stringSet()

        fun enqueueSessionId(id: String) {
            pendingSessionIds += id
            incrementModificationCount()
        }

        fun enqueueTurnId(id: String) {
            pendingTurnIds += id
            incrementModificationCount()
        }

        /**
         * Removing an id that is not queued leaves the set as it was, but the count is still
         * bumped.
         */
        fun dequeueSessionId(id: String) {
            pendingSessionIds -= id
            incrementModificationCount()
        }

        fun dequeueTurnId(id: String) {
            pendingTurnIds -= id
            incrementModificationCount()
        }
    }
}
