package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.input.ModelScope
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlin.reflect.KFunction
import java.util.concurrent.atomic.AtomicInteger

/**
 * Migrates chat sessions, turns and selected models from [oldImplementation] to [newImplementation].
 *
 * Until the migration has completed, all calls are delegated to [oldImplementation] and the IDs of changed
 * sessions, turns and selected models are queued; the queued entries are then copied from [oldImplementation]
 * into [newImplementation] in the background. Once the migration has completed, calls are delegated to
 * [newImplementation].
 */
internal class MigrationChatSessionPersistenceService(
    project: Project,
    coroutineScope: CoroutineScope,
    private val newImplementation: ChatSessionPersistenceService,
    private val oldImplementation: ChatSessionPersistenceService,
) : ChatSessionPersistenceService {

    private val stateService = project.service<AskMigrationStateService>()

    private val state
        get() = stateService.getState()

    init {
        // Every call of the factory builds a wrapper sharing the project's migration state, so one
        // wrapper's migration runs at a time; another could mark it COMPLETED mid-copy.
        coroutineScope.launch(Dispatchers.IO) { synchronized(stateService) { migrate() } }
    }

    /**
     * Each state's branch ends by calling migrate() again, so one run walks NOT_STARTED, then
     * IN_PROGRESS, then COMPLETED.
     */
    private fun migrate() {
        when (state.migrationStatus) {
            MigrationStatus.NOT_STARTED -> {
                // Set after enqueueing. If the run stops partway, the next start snapshots again;
                // once IN_PROGRESS is saved, it resumes from the queues.
                val sessions = oldImplementation.getSessions()
                sessions.forEach { session ->
                    enqueueSessionId(session.id)
                }
                sessions
                    .flatMap(PersistedChatSession::turns)
                    .forEach { turn ->
                        turn.id?.let { enqueueTurnId(it) }
                    }
                oldImplementation.getAllSelectedModels().forEach { (scope, model) ->
                    enqueueSelectedModel(scope, model)
                }
                state.migrationStatus = MigrationStatus.IN_PROGRESS
                migrate()
            }
            MigrationStatus.IN_PROGRESS -> {
                // Calls made while copying enqueue more IDs, so the queues are drained until all
                // three are empty and no write is running, rather than once.
                while (
                    state.pendingSessionIds.isNotEmpty()
                    || state.pendingTurnIds.isNotEmpty()
                    || state.pendingSelectedModel.isNotEmpty()
                    || oldCalls.get() > 0
                ) {
                    migratePending()
                }
                state.migrationStatus = MigrationStatus.COMPLETED
                migrate()
            }
            MigrationStatus.COMPLETED -> {
                // An enqueue that read the status just before it became COMPLETED can still add an
                // entry; this final pass copies it.
                migratePending()
                thisLogger().info("Migration for Ask mode already completed, skipping.")
            }
        }
    }

    private fun migratePending() {
        // Snapshots, because each entry is dequeued while these copies are iterated.
        val pendingSessionIds = synchronized(state) { state.pendingSessionIds.toList() }
        val pendingTurnIds = synchronized(state) { state.pendingTurnIds.toList() }
        val pendingSelectedModel = synchronized(state) { state.pendingSelectedModel.toMap() }

        // Each entry is dequeued before it is read from the old implementation, so a change made
        // during the copy queues it again and it is copied once more.
        pendingSessionIds.forEach { id ->
            synchronized(state) { state.dequeueSessionId(id) }

            val session = oldImplementation.getSession(id)

            // The entry is deleted first, so a session that is gone from the old implementation
            // (null) ends up deleted in the new one too.
            newImplementation.deleteSession(id)

            if (session != null) {
                newImplementation.persistSession(session)
            }
        }
        pendingTurnIds.forEach { id ->
            synchronized(state) { state.dequeueTurnId(id) }

            val turn = oldImplementation.getTurn(id)

            newImplementation.deleteTurn(id)

            if (turn != null) {
                newImplementation.persistTurn(turn)
            }
        }
        // The queue is keyed by scope; the model is read from the old implementation after it is
        // dequeued, so the latest model for a scope is copied.
        pendingSelectedModel.forEach { (scope, model) ->
            synchronized(state) { state.dequeueSelectedModel(scope) }
            newImplementation.updateSelectedModel(scope, oldImplementation.getSelectedModel(scope) ?: model)
        }
    }

    private fun enqueueSessionId(id: String) {
        // Once the migration has completed, writes go straight to the new implementation and
        // nothing is queued. The queues are locked by the state, which every wrapper the factory
        // builds shares.
        if (state.migrationStatus == MigrationStatus.COMPLETED) return
        synchronized(state) {
            state.enqueueSessionId(id)
        }
    }

    private fun enqueueTurnId(id: String) {
        if (state.migrationStatus == MigrationStatus.COMPLETED) return
        synchronized(state) {
            state.enqueueTurnId(id)
        }
    }

    private fun enqueueSelectedModel(scope: ModelScope, model: String) {
        if (state.migrationStatus == MigrationStatus.COMPLETED) return
        synchronized(state) {
            state.enqueueSelectedModel(scope, model)
        }
    }

    // The receiver is the old implementation's function; it is used until the migration has completed.
    private operator fun <R> KFunction<R>.invoke(
        newFunction: KFunction<R>,
        vararg args: Any?
    ): R = when (state.migrationStatus) {
        // The status is read on every call, so callers switch to the new implementation as soon as
        // the migration completes. The arguments must follow each function's parameter order.
        MigrationStatus.NOT_STARTED,
        MigrationStatus.IN_PROGRESS -> call(*args)
        MigrationStatus.COMPLETED -> newFunction.call(*args)
    }

    // Counts a write and its enqueue as one running call, so the status cannot flip between them.
    private fun tracked(block: () -> Unit) {
        oldCalls.incrementAndGet()
        try {
            block()
        } finally {
            oldCalls.decrementAndGet()
        }
    }

    override fun updateActiveAt(sessionId: String, activeAt: Instant) {
        tracked {
            // The write happens before the ID is queued, so copying the entry reads the value just
            // written.
            oldImplementation::updateActiveAt.invoke(newImplementation::updateActiveAt, sessionId, activeAt)
            enqueueSessionId(sessionId)
        }
    }

    override fun updateModifiedAt(sessionId: String, modifiedAt: Instant) {
        tracked {
            oldImplementation::updateModifiedAt.invoke(newImplementation::updateModifiedAt, sessionId, modifiedAt)
            enqueueSessionId(sessionId)
        }
    }

    override fun updateRating(turnId: String, rating: Int) {
        tracked {
            oldImplementation::updateRating.invoke(newImplementation::updateRating, turnId, rating)
            enqueueTurnId(turnId)
        }
    }

    override fun updateInput(sessionId: String, input: String?) {
        tracked {
            oldImplementation::updateInput.invoke(newImplementation::updateInput, sessionId, input)
            enqueueSessionId(sessionId)
        }
    }

    override fun renameSession(sessionId: String, newName: String, source: PersistedChatSessionNameSource) {
        tracked {
            oldImplementation::renameSession.invoke(newImplementation::renameSession, sessionId, newName, source)
            enqueueSessionId(sessionId)
        }
    }

    override fun deleteSession(sessionId: String) {
        tracked {
            oldImplementation::deleteSession.invoke(newImplementation::deleteSession, sessionId)
            enqueueSessionId(sessionId)
        }
    }

    override fun deleteAllSessions() {
        // Both implementations are cleared directly and nothing is queued, since there are no IDs
        // left to copy.
        oldImplementation.deleteAllSessions()
        newImplementation.deleteAllSessions()
    }

    override fun persistSession(session: PersistedChatSession) {
        tracked {
            oldImplementation::persistSession.invoke(newImplementation::persistSession, session)
            enqueueSessionId(session.id)
        }
    }

    override fun updateSelectedModel(scope: ModelScope, model: String) {
        tracked {
            oldImplementation::updateSelectedModel.invoke(newImplementation::updateSelectedModel, scope, model)
            enqueueSelectedModel(scope, model)
        }
    }

    override fun getSelectedModel(scope: ModelScope): String? {
        // Reads never enqueue anything.
        return oldImplementation::getSelectedModel.invoke(newImplementation::getSelectedModel, scope)
    }

    override fun getAllSelectedModels(): Map<ModelScope, String> {
        return oldImplementation::getAllSelectedModels.invoke(newImplementation::getAllSelectedModels)
    }

    override fun getSession(sessionId: String): PersistedChatSession? {
        return oldImplementation::getSession.invoke(newImplementation::getSession, sessionId)
    }

    override fun getSessions(sortOrder: SortOrder, limit: Int?): List<PersistedChatSession> {
        return oldImplementation::getSessions.invoke(newImplementation::getSessions, sortOrder, limit)
    }

    override fun getTurn(turnId: String): PersistedTurn? {
        return oldImplementation::getTurn.invoke(newImplementation::getTurn, turnId)
    }

    override fun persistTurn(turn: PersistedTurn) {
        tracked {
            // Turns without an ID are not queued, because the queue is keyed by turn ID.
            oldImplementation::persistTurn.invoke(newImplementation::persistTurn, turn)
            turn.id?.let { enqueueTurnId(it) }
        }
    }

    override fun deleteTurn(turnId: String) {
        tracked {
            oldImplementation::deleteTurn.invoke(newImplementation::deleteTurn, turnId)
            enqueueTurnId(turnId)
        }
    }

    override fun softDeleteTurn(
        sessionId: String,
        turnId: String,
        deletedAt: Instant
    ) {
        tracked {
            oldImplementation::softDeleteTurn.invoke(newImplementation::softDeleteTurn, sessionId, turnId, deletedAt)
            // A soft delete changes both the session and the turn, so both are queued.
            enqueueSessionId(sessionId)
            enqueueTurnId(turnId)
        }
    }

    override fun dispose() {
        newImplementation.dispose()
        oldImplementation.dispose()
    }

    private companion object {
        // Writes running until their entry is queued. Shared, because every call of the factory
        // builds a new wrapper over the project's migration state.
        val oldCalls = AtomicInteger()
    }
}
