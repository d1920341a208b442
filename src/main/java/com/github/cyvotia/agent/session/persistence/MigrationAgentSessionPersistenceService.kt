/*
 * Keeps callers on the old AgentSessionPersistenceService while a background coroutine copies its
 * data into the new one, then routes every call to the new one. migrate() snapshots all old
 * sessions, turns and working-set items into pending queues held in the project's
 * AgentMigrationStateService state. It then drains those queues with migratePending() until they
 * are empty. Each write goes to whichever implementation the status selects, then enqueues the key
 * it touched, so changes made during migration are copied again. oldCalls counts calls in flight
 * on the old side, and COMPLETED is not set while any remain.
 */
package com.github.cyvotia.agent.session.persistence

import com.github.cyvotia.chat.session.persistence.SortOrder
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import kotlin.reflect.KFunction
import kotlin.reflect.full.callSuspend
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class MigrationAgentSessionPersistenceService(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
    private val newImplementation: AgentSessionPersistenceService,
    private val oldImplementation: AgentSessionPersistenceService
) : AgentSessionPersistenceService {

    /**
     * The status and pending queues live in this service's state, not in fields of this class, and
     * every read goes through the state getter below.
     */
    private val stateService: AgentMigrationStateService = project.service()

    /** Calls running on the old implementation, and writes until their item is queued. */
    private val oldCalls = AtomicInteger()

    init {
        // Runs on Dispatchers.IO in the injected scope, so construction does not wait and
        // migration overlaps with calls to the public methods.
        coroutineScope.launch(Dispatchers.IO) {
            migrate()
        }
    }

    /**
     * Re-reads stateService.state on every access, so a replaced state object is always the one
     * consulted.
     */
    private val state: AgentMigrationStateService.State
        get() = stateService.state

    /**
     * Walks a state machine with up to three nested calls. NOT_STARTED snapshots and recurses into
     * IN_PROGRESS, which drains, sets COMPLETED and recurses once more into the COMPLETED branch,
     * which returns.
     */
    private suspend fun migrate() {
        when (state.migrationStatus) {
            MigrationStatus.NOT_STARTED -> {
                // Marked IN_PROGRESS after the queue is filled. If the run stops partway, the next
                // start snapshots again; once IN_PROGRESS is saved, it resumes from the queue.
                // Enqueue all existing sessions, turns, and working set items from the old implementation
                val sessions = oldImplementation.listAllSessions()

                // Sessions are queued before turns and items, though migratePending processes the
                // three queues in its own fixed order regardless.
                sessions.forEach {
                    enqueueSessionId(it.id)
                }

                // Turns whose id is null are skipped, because the turn queue is keyed by turn id.
                sessions.map { it.id to it.turns }
                    .forEach { (sessionId, turns) ->
                        turns.forEach { turn ->
                            turn.id?.let { turnId -> enqueueTurn(sessionId, turnId) }
                        }
                    }

                sessions.map { it.id to it.workingSet }
                    .forEach { (sessionId, workingSet) ->
                        workingSet.forEach { item ->
                            enqueueWorkingSetItem(sessionId, item.fileUrl)
                        }
                    }
                // Set only after every snapshot entry is queued, so an interrupted run is never
                // marked IN_PROGRESS with a partial queue.
                state.migrationStatus = MigrationStatus.IN_PROGRESS

                migrate()
                return
            }

            MigrationStatus.IN_PROGRESS -> {
                // Pending items are drained below
            }

            MigrationStatus.COMPLETED -> {
                // Drains anything queued after the loop's final check but before the flip; once
                // COMPLETED is set the enqueue helpers stop adding entries.
                migratePending()

                thisLogger().info("Migration for Ask mode already completed, skipping.")
                return
            }
        }

        // Repeats because writes arriving during a pass enqueue more items. A call still running on
        // the old implementation is waited for, so its write is queued before the status flips.
        while (state.pendingSessionIds.isNotEmpty() ||
            state.pendingTurns.isNotEmpty() ||
            state.pendingWorkingSetItems.isNotEmpty() ||
            oldCalls.get() > 0
        ) {
            // Even with empty queues the loop keeps spinning while oldCalls is above zero.
            migratePending()
            // Yielding lets other coroutines run, so in-flight calls can finish and decrement
            // oldCalls.
            yield()
        }

        state.migrationStatus = MigrationStatus.COMPLETED

        // Recursively call migrate to ensure all pending state is cleared after migration
        migrate()
    }

    /**
     * Copies each queue under the lock so that later enqueues do not disturb iteration. Map
     * entries with a null value are dropped.
     */
    private suspend fun migratePending() {
        val pendingSessionIds = synchronized(this) { state.pendingSessionIds.toList() }
        val pendingTurns = synchronized(this) {
            state.pendingTurns.mapNotNull {
                it.value?.let { turnIds ->
                    it.key to turnIds.toSet()
                }
            }
        }
        val pendingWorkingSetItems = synchronized(this) {
            state.pendingWorkingSetItems.mapNotNull {
                it.value?.let { fileUrls ->
                    it.key to fileUrls.toSet()
                }
            }
        }

        pendingSessionIds.forEach { sessionId ->
            synchronized(this) { state.dequeueSessionId(sessionId) }
            val session = oldImplementation.getSession(sessionId)
            // Delete-then-create makes the new copy mirror the old. If the session was deleted on
            // the old side, getSession returns null and the new copy is only removed.
            newImplementation.deleteSession(sessionId)
            if (session != null) {
                newImplementation.createSession(session)
            }
        }

        // Turns are handled per session: a session with turns {a, b} yields two dequeue, get,
        // delete and create rounds.
        pendingTurns.forEach { (sessionId, turnIds) ->
            turnIds.forEach { turnId ->
                synchronized(this) { state.dequeueTurnId(sessionId, turnId) }
                val turn = oldImplementation.getTurn(sessionId, turnId)
                newImplementation.deleteTurn(sessionId, turnId)
                if (turn != null) {
                    newImplementation.createTurn(turn)
                }
            }
        }

        pendingWorkingSetItems.forEach { (sessionId, fileUrls) ->
            fileUrls.forEach { fileUrl ->
                synchronized(this) { state.dequeueWorkingSetItem(sessionId, fileUrl) }
                // Items are fetched by session and file URL, the same pair used as the queue key.
                val item = oldImplementation.getWorkingSetItem(sessionId, fileUrl)
                newImplementation.deleteWorkingSetItem(sessionId, fileUrl)
                if (item != null) {
                    newImplementation.createWorkingSetItem(sessionId, item)
                }
            }
        }
    }

    /**
     * After COMPLETED, writes go straight to the new implementation, so nothing needs queuing. The
     * lock on this serializes with the snapshot and dequeue steps in migratePending.
     */
    private fun enqueueSessionId(id: String) {
        if (state.migrationStatus == MigrationStatus.COMPLETED) {
            return
        }

        synchronized(this) { state.enqueueSessionId(id) }
    }

    private fun enqueueTurn(sessionId: String, turnId: String) {
        if (state.migrationStatus == MigrationStatus.COMPLETED) {
            return
        }

        synchronized(this) { state.enqueueTurn(sessionId, turnId) }
    }

    private fun enqueueWorkingSetItem(sessionId: String, fileUrl: String) {
        if (state.migrationStatus == MigrationStatus.COMPLETED) {
            return
        }

        synchronized(this) { state.enqueueWorkingSetItem(sessionId, fileUrl) }
    }

    /**
     * Picks the implementation by the status read once at call time and calls the bound reference
     * reflectively with args spread in order. A count or type mismatch surfaces only as a runtime
     * error from callSuspend.
     */
    private suspend fun <R> invoke(
        newFunction: KFunction<R>,
        oldFunction: KFunction<R>,
        args: Array<Any?>
    ): R {
        return when (state.migrationStatus) {
            MigrationStatus.NOT_STARTED,
            MigrationStatus.IN_PROGRESS -> {
                // Reads are counted too, so the drain loop also waits for pending reads on the old
                // side.
                oldCalls.incrementAndGet()
                try {
                    oldFunction.callSuspend(*args)
                } finally {
                    oldCalls.decrementAndGet()
                }
            }

            MigrationStatus.COMPLETED -> {
                newFunction.callSuspend(*args)
            }
        }
    }

    /** Counts a write and its enqueue as one running call, so the status cannot flip between them. */
    private suspend fun tracked(block: suspend () -> Unit) {
        // A tracked write increments twice, once here and once inside invoke. Both are undone in
        // finally blocks, so the count returns to its prior value even if the call throws.
        oldCalls.incrementAndGet()
        try {
            block()
        } finally {
            oldCalls.decrementAndGet()
        }
    }

    override suspend fun createSession(session: PersistedAgentSession) {
        tracked {
            // The enqueue follows the write inside the same tracked block, so the item is queued
            // before oldCalls can drop to zero.
            invoke(newImplementation::createSession, oldImplementation::createSession, arrayOf(session))

            enqueueSessionId(session.id)
        }
    }

    override suspend fun getSession(sessionId: String): PersistedAgentSession? {
        // Reads are not queued because they change nothing to copy.
        return invoke(newImplementation::getSession, oldImplementation::getSession, arrayOf(sessionId))
    }

    override suspend fun listSessions(
        user: String,
        sortOrder: SortOrder,
        limit: Int?
    ): List<PersistedAgentSession> {
        return invoke(
            newImplementation::listSessions,
            oldImplementation::listSessions,
            arrayOf(user, sortOrder, limit)
        )
    }

    override suspend fun listAllSessions(): List<PersistedAgentSession> {
        return invoke(newImplementation::listAllSessions, oldImplementation::listAllSessions, arrayOf())
    }

    override suspend fun updateSession(sessionId: String, block: (PersistedAgentSession) -> Unit) {
        tracked {
            // The block runs inside whichever implementation is selected; only the session id is
            // queued afterwards.
            invoke(newImplementation::updateSession, oldImplementation::updateSession, arrayOf(sessionId, block))

            enqueueSessionId(sessionId)
        }
    }

    override suspend fun deleteSession(sessionId: String) {
        tracked {
            invoke(newImplementation::deleteSession, oldImplementation::deleteSession, arrayOf(sessionId))

            // Queuing a deleted id is still needed: migratePending then finds null on the old side
            // and deletes the new copy.
            enqueueSessionId(sessionId)
        }
    }

    override suspend fun deleteAllSessions(user: String) {
        // Calls both implementations directly whatever the status, and queues nothing.
        oldImplementation.deleteAllSessions(user)
        newImplementation.deleteAllSessions(user)
    }

    override suspend fun getTurn(sessionId: String, turnId: String): PersistedAgentTurn? {
        return invoke(newImplementation::getTurn, oldImplementation::getTurn, arrayOf(sessionId, turnId))
    }

    override suspend fun createTurn(turn: PersistedAgentTurn) {
        tracked {
            invoke(newImplementation::createTurn, oldImplementation::createTurn, arrayOf(turn))

            // A turn with a null id is written but never queued.
            turn.id?.let { enqueueTurn(turn.sessionId, it) }
        }
    }

    override suspend fun updateTurn(
        sessionId: String,
        turnId: String,
        block: (PersistedAgentTurn) -> Unit
    ) {
        tracked {
            invoke(newImplementation::updateTurn, oldImplementation::updateTurn, arrayOf(sessionId, turnId, block))

            // Queues the owning session as well as the turn, so both are recopied.
            enqueueSessionId(sessionId)
            enqueueTurn(sessionId, turnId)
        }
    }

    override suspend fun deleteTurn(
        sessionId: String,
        turnId: String
    ) {
        tracked {
            invoke(newImplementation::deleteTurn, oldImplementation::deleteTurn, arrayOf(sessionId, turnId))

            enqueueTurn(sessionId, turnId)
        }
    }

    override suspend fun getWorkingSetItem(
        sessionId: String,
        fileUrl: String
    ): PersistedAgentWorkingSetItem? {
        return invoke(
            newImplementation::getWorkingSetItem,
            oldImplementation::getWorkingSetItem,
            arrayOf(sessionId, fileUrl)
        )
    }

    override suspend fun createWorkingSetItem(
        sessionId: String,
        item: PersistedAgentWorkingSetItem
    ) {
        tracked {
            invoke(
                newImplementation::createWorkingSetItem,
                oldImplementation::createWorkingSetItem,
                arrayOf(sessionId, item)
            )

            // The queue key is taken from item.fileUrl, matching the key migratePending uses to
            // fetch the item.
            enqueueWorkingSetItem(sessionId, item.fileUrl)
        }
    }

    override suspend fun updateWorkingSetItem(
        sessionId: String,
        fileUrl: String,
        itemState: PersistedAgentWorkingSetItemState
    ) {
        tracked {
            invoke(
                newImplementation::updateWorkingSetItem,
                oldImplementation::updateWorkingSetItem,
                arrayOf(sessionId, fileUrl, itemState)
            )

            // Only the key is queued; the updated state is read back from the old implementation
            // when the item is copied.
            enqueueWorkingSetItem(sessionId, fileUrl)
        }
    }

    override suspend fun deleteWorkingSetItem(sessionId: String, fileUrl: String) {
        tracked {
            invoke(
                newImplementation::deleteWorkingSetItem,
                oldImplementation::deleteWorkingSetItem,
                arrayOf(sessionId, fileUrl)
            )

            // As with sessions, the queued key lets migratePending remove the item from the new
            // implementation once the old one returns null.
            enqueueWorkingSetItem(sessionId, fileUrl)
        }
    }
}
