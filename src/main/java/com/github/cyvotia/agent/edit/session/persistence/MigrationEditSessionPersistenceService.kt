/*
 * Routes reads and writes of edit sessions, turns and working set items to an old store until a
 * migration finishes, then to a new store. Meanwhile a background job copies data from the old
 * store to the new one. Each write runs inside tracked: it runs on the chosen store, then queues
 * the changed id in the persisted migration state unless the status is COMPLETED. The job
 * snapshots the old store into those queues and drains them, copying each entry from old to new.
 * Only when the queues are empty and no write is running does it set COMPLETED. deleteAllSessions
 * is the exception: it clears both stores directly. Queue snapshots, enqueues and dequeues
 * synchronize on this instance.
 */
package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.agent.edit.session.persistence.MigrationStatus.COMPLETED
import com.github.cyvotia.agent.edit.session.persistence.MigrationStatus.IN_PROGRESS
import com.github.cyvotia.agent.edit.session.persistence.MigrationStatus.NOT_STARTED
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import kotlin.reflect.KFunction
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

/**
 * Both implementations share one interface because invoke calls the same-named member on one or
 * the other with identical arguments.
 */
internal class MigrationEditSessionPersistenceService(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
    private val newImplementation: EditSessionPersistenceService,
    private val oldImplementation: EditSessionPersistenceService,
) : EditSessionPersistenceService {
    private val stateService = project.service<EditMigrationStateService>()
    /**
     * A getter, so each access reads stateService.state anew rather than holding one State
     * instance.
     */
    private val state: EditMigrationStateService.State
        get() = stateService.state

    /** Writes running until their id is queued. */
    private val oldCalls = AtomicInteger()

    init {
        // Migration starts as soon as the service is constructed and runs off the caller's thread
        // on Dispatchers.IO. Calls made meanwhile still reach the old store because the status is
        // not yet COMPLETED.
        coroutineScope.launch(Dispatchers.IO) {
            migrate()
        }
    }

    private fun migrate() {
        when (state.migrationStatus) {
            NOT_STARTED -> {
                // The status is saved after the snapshot is queued. If the run stops partway, the
                // next start snapshots again; once IN_PROGRESS is saved, it resumes from the queues.
                val snapshot = oldImplementation.listAllSessions()
                // Example: session "a" with turns t1 and t2 and one working set item yields one
                // session id, two turn entries under "a" and one file entry under "a".
                snapshot.forEach { enqueueSessionId(it.id) }
                // Turns without an id are skipped, since the turn queue is keyed by turn id.
                snapshot.flatMap { it.turns.map { turn -> it.id to turn } }
                    .forEach { (sessionId, turn) ->
                        enqueueTurn(sessionId, turn.id ?: return@forEach)
                    }
                snapshot.flatMap { it.workingSet.map { item -> it.id to item } }
                    .forEach { (sessionId, workingSetItem) ->
                        enqueueWorkingSetItem(sessionId, workingSetItem.file)
                    }
                state.migrationStatus = IN_PROGRESS

                migrate() // re-enter to process IN_PROGRESS case
            }
            IN_PROGRESS -> {
                // Writes made while the copy runs add new entries to the queues, so the loop
                // repeats until all three queues are empty and no write is running.
                while (state.pendingSessionIds.isNotEmpty() ||
                    state.pendingTurns.isNotEmpty() || state.pendingWorkingSetItems.isNotEmpty() ||
                    oldCalls.get() > 0
                ) {
                    // Each pass works on copies of the queues taken at its start, so entries added
                    // during a pass are handled by the next pass.
                    migratePending()
                }
                // Reached only after a check found the queues empty and no tracked write running.
                // From here invoke uses the new store and the enqueue methods return early.
                state.migrationStatus = COMPLETED
                migrate() // re-enter to process COMPLETED case
            }
            COMPLETED -> {
                // Drains any entries still in the queues; with empty queues this copies nothing.
                migratePending()
                thisLogger().info("Migration for Ask mode already completed, skipping.")
            }
        }
    }

    private fun migratePending() {
        // Each queue is copied under the lock so concurrent enqueues cannot change a collection
        // while it is iterated. Entries whose id set is null are dropped.
        val pendingSessionIds = synchronized(this) { state.pendingSessionIds.toList() }
        val pendingTurns = synchronized(this) {
            state.pendingTurns.mapNotNull { (sessionId, turnIds) ->
                sessionId to (turnIds?.toSet() ?: return@mapNotNull null)
            }
        }
        val pendingWorkingSetItems = synchronized(this) {
            state.pendingWorkingSetItems.mapNotNull { (sessionId, fileUrls) ->
                sessionId to (fileUrls?.toSet() ?: return@mapNotNull null)
            }
        }

        pendingSessionIds.forEach {
            // Dequeued before reading the old store: a write landing after this point queues the
            // id again and is copied on a later pass, whereas dequeuing after the read could lose
            // such a write.
            synchronized(this) { state.dequeueSessionId(it) }
            val session = oldImplementation.getSession(it)
            // Delete then recreate makes the new store match the old one. When the old store no
            // longer has the session, getSession gives null and only the delete runs, which
            // carries deletions over.
            newImplementation.deleteSession(it)
            session?.let {
                newImplementation.createSession(session)
            }
        }
        pendingTurns.forEach { (sessionId, turnIds) ->
            turnIds.forEach {
                // Same dequeue, read, delete, recreate order as for sessions, applied to each turn
                // id.
                synchronized(this) { state.dequeueTurnId(sessionId, it) }
                val turn = oldImplementation.getTurn(sessionId, it)
                newImplementation.deleteTurn(sessionId, it)
                turn?.let {
                    newImplementation.createTurn(turn)
                }
            }
        }
        pendingWorkingSetItems.forEach { (sessionId, fileUrls) ->
            fileUrls.forEach {
                // Same order again, keyed by session id and file; createWorkingSetItem takes the
                // session id separately from the item.
                synchronized(this) { state.dequeueWorkingSetItem(sessionId, it) }
                val workingSetItem = oldImplementation.getWorkingSetItem(sessionId, it)
                newImplementation.deleteWorkingSetItem(sessionId, it)
                workingSetItem?.let {
                    newImplementation.createWorkingSetItem(sessionId, workingSetItem)
                }
            }
        }
    }

    private fun enqueueSessionId(id: String) {
        // Once COMPLETED, calls already reach the new store, so there is nothing to copy.
        if (state.migrationStatus == COMPLETED) return
        synchronized(this) {
            state.enqueueSessionId(id)
        }
    }

    private fun enqueueTurn(sessionId: String, turnId: String) {
        if (state.migrationStatus == COMPLETED) return
        synchronized(this) {
            state.enqueueTurn(sessionId, turnId)
        }
    }

    private fun enqueueWorkingSetItem(sessionId: String, fileUrl: String) {
        if (state.migrationStatus == COMPLETED) return
        synchronized(this) {
            // reuse the selection model queue for working set item changes
            state.enqueueWorkingSetItem(sessionId, fileUrl)
        }
    }

    private fun <R> invoke(
        newFunction: KFunction<R>,
        oldFunction: KFunction<R>,
        vararg args: Any?,
    ): R {
        // The status is read once per call, so a single call runs against one store.
        // KFunction.call passes args positionally, and because the references are bound to an
        // instance, args hold only the method parameters. Example: getSession("a") during
        // IN_PROGRESS calls oldImplementation.getSession("a").
        return when (state.migrationStatus) {
            NOT_STARTED, IN_PROGRESS ->
                oldFunction.call(*args)

            COMPLETED ->
                newFunction.call(*args)
        }
    }

    /** Counts a write and its enqueue as one running call, so the status cannot flip between them. */
    private inline fun tracked(block: () -> Unit) {
        // The finally block lowers the count even if block throws or, as in createTurn, returns
        // early from the calling method.
        oldCalls.incrementAndGet()
        try {
            block()
        } finally {
            oldCalls.decrementAndGet()
        }
    }

    /**
     * The write goes to the store first and the id is queued after, so when the job reads this id
     * from the old store, the write is already there.
     */
    override fun createSession(session: PersistedEditSession) {
        tracked {
            invoke(newImplementation::createSession, oldImplementation::createSession, session)
            enqueueSessionId(session.id)
        }
    }

    /**
     * Reads are neither tracked nor queued since they change nothing.
     */
    override fun getSession(sessionId: String): PersistedEditSession? {
        return invoke(newImplementation::getSession, oldImplementation::getSession, sessionId)
    }

    override fun listSessions(user: String, sortOrder: SortOrder, limit: Int?): List<PersistedEditSession> {
        return invoke(newImplementation::listSessions, oldImplementation::listSessions, user, sortOrder, limit)
    }

    override fun listAllSessions(): List<PersistedEditSession> {
        return invoke(newImplementation::listAllSessions, oldImplementation::listAllSessions)
    }

    override fun updateActiveAt(sessionId: String, activeAt: Instant) {
        tracked {
            invoke(newImplementation::updateActiveAt, oldImplementation::updateActiveAt, sessionId, activeAt)
            enqueueSessionId(sessionId)
        }
    }

    override fun updateModifiedAt(sessionId: String, modifiedAt: Instant) {
        tracked {
            invoke(newImplementation::updateModifiedAt, oldImplementation::updateModifiedAt, sessionId, modifiedAt)
            enqueueSessionId(sessionId)
        }
    }

    override fun updateInput(sessionId: String, input: String?) {
        tracked {
            invoke(newImplementation::updateInput, oldImplementation::updateInput, sessionId, input)
            enqueueSessionId(sessionId)
        }
    }

    override fun renameSession(sessionId: String, newName: String, source: PersistedChatSessionNameSource) {
        tracked {
            invoke(newImplementation::renameSession, oldImplementation::renameSession, sessionId, newName, source)
            enqueueSessionId(sessionId)
        }
    }

    /**
     * The id is queued even after a delete, so migratePending finds no session in the old store
     * and removes it from the new one.
     */
    override fun deleteSession(sessionId: String) {
        tracked {
            invoke(newImplementation::deleteSession, oldImplementation::deleteSession, sessionId)
            enqueueSessionId(sessionId)
        }
    }

    /**
     * Skips invoke, tracked and the queues, clearing both stores whatever the status.
     */
    override fun deleteAllSessions() {
        oldImplementation.deleteAllSessions()
        newImplementation.deleteAllSessions()
    }

    override fun createTurn(turn: PersistedEditTurn) {
        tracked {
            invoke(newImplementation::createTurn, oldImplementation::createTurn, turn)
            // A turn without an id is written but not queued; the return leaves createTurn, and
            // tracked still decrements the counter.
            enqueueTurn(turn.sessionId, turn.id ?: return)
        }
    }

    override fun getTurn(sessionId: String, turnId: String): PersistedEditTurn? {
        return invoke(newImplementation::getTurn, oldImplementation::getTurn, sessionId, turnId)
    }

    /**
     * Turn updates queue the whole turn, so migratePending copies the current turn from the old
     * store rather than replaying the rating.
     */
    override fun updateRating(sessionId: String, turnId: String, rating: Int) {
        tracked {
            invoke(newImplementation::updateRating, oldImplementation::updateRating, sessionId, turnId, rating)
            enqueueTurn(sessionId, turnId)
        }
    }

    override fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant) {
        tracked {
            invoke(newImplementation::softDeleteTurn, oldImplementation::softDeleteTurn, sessionId, turnId, deletedAt)
            enqueueTurn(sessionId, turnId)
        }
    }

    override fun restoreTurn(sessionId: String, turnId: String) {
        tracked {
            invoke(newImplementation::restoreTurn, oldImplementation::restoreTurn, sessionId, turnId)
            enqueueTurn(sessionId, turnId)
        }
    }

    override fun deleteTurn(sessionId: String, turnId: String) {
        tracked {
            invoke(newImplementation::deleteTurn, oldImplementation::deleteTurn, sessionId, turnId)
            enqueueTurn(sessionId, turnId)
        }
    }

    override fun createWorkingSetItem(sessionId: String, item: PersistedWorkingSetItem) {
        tracked {
            invoke(newImplementation::createWorkingSetItem, oldImplementation::createWorkingSetItem, sessionId, item)
            // Queued under item.file, the same key that the update and delete methods take as
            // their file parameter.
            enqueueWorkingSetItem(sessionId, item.file)
        }
    }

    override fun getWorkingSetItem(sessionId: String, file: String): PersistedWorkingSetItem? {
        return invoke(newImplementation::getWorkingSetItem, oldImplementation::getWorkingSetItem, sessionId, file)
    }

    override fun updateWorkingSetItem(sessionId: String, file: String, itemState: PersistedWorkingSetItemState) {
        tracked {
            invoke(newImplementation::updateWorkingSetItem, oldImplementation::updateWorkingSetItem, sessionId, file, itemState)
            enqueueWorkingSetItem(sessionId, file)
        }
    }

    override fun deleteWorkingSetItem(sessionId: String, file: String) {
        tracked {
            invoke(newImplementation::deleteWorkingSetItem, oldImplementation::deleteWorkingSetItem, sessionId, file)
            enqueueWorkingSetItem(sessionId, file)
        }
    }
}
