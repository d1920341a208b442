/*
 * Persists, per project, the progress of the ask data migration in an XML storage file. It stores
 * a status, sets of session and turn ids still waiting, and a pending model choice for each
 * ModelScope. The platform serializes State through SimplePersistentStateComponent. The helpers
 * change the collections and then call incrementModificationCount so the platform treats the state
 * as dirty and writes it.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.input.ModelScope
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.annotations.XCollection
import com.intellij.util.xmlb.annotations.XMap

@Service(Service.Level.PROJECT)
@State(name = "AskMigrationStateService", storages = [Storage("copilot.data.migration.ask.xml")])
internal class AskMigrationStateService : SimplePersistentStateComponent<AskMigrationStateService.State>(State()) {

    internal class State : BaseState() {
        var migrationStatus by enum(MigrationStatus.NOT_STARTED)

        @get:XCollection
        val pendingSessionIds by stringSet()

        @get:XCollection
        val pendingTurnIds by stringSet()

        @get:XMap
        val pendingSelectedModel by map<ModelScope, String>()

        fun enqueueSessionId(id: String) {
            pendingSessionIds += id
            incrementModificationCount()
        }

        fun enqueueTurnId(id: String) {
            pendingTurnIds += id
            incrementModificationCount()
        }

        fun enqueueSelectedModel(scope: ModelScope, model: String) {
            // A second enqueue for the same scope replaces the earlier model rather than adding a
            // new entry.
            pendingSelectedModel[scope] = model
            incrementModificationCount()
        }

        fun dequeueSessionId(id: String) {
            pendingSessionIds -= id
            incrementModificationCount()
        }

        fun dequeueTurnId(id: String) {
            pendingTurnIds -= id
            incrementModificationCount()
        }

        fun dequeueSelectedModel(scope: ModelScope) {
            // Removing a scope that has no entry changes nothing, but the modification count is
            // still bumped.
            pendingSelectedModel.remove(scope)
            incrementModificationCount()
        }
    }
}
