/*
 * Persists edit sessions, their turns and their working-set items for one project in an embedded
 * Nitrite store, backed by an MVStore file under the project's persistence path. Every read and
 * write goes through tx. It blocks the caller, opens the store lazily on first use and runs the
 * given block in a Nitrite transaction on a one-thread executor, committing on success and rolling
 * back on failure. Turns and working-set items point to their session by sessionId, so reads
 * assemble a session from three repositories and deletes clear all three. Failures yield null or
 * empty results, except in unit-test or debug mode, where they are rethrown.
 */
package com.github.cyvotia.agent.edit.session.persistence.nitrite

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.edit.session.persistence.AbstractEditSessionPersistenceService
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSession
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditTurn
import com.github.cyvotia.agent.edit.session.persistence.PersistedWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.PersistedWorkingSetItemState
import com.github.cyvotia.agent.edit.session.persistence.serializeWorkingSetItemState
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.NtEditSession
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.NtEditSessionName
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.NtEditTurn
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.NtWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.toNtEditSession
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.toPersistedEditSession
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.toNtEditTurn
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.toPersistedEditTurn
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.toNtWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.nitrite.entity.toPersistedWorkingSetItem
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.chat.session.persistence.isAscending
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.isDebugModeEnabled
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.util.application
import com.intellij.util.concurrency.AppExecutorUtil

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Instant

import org.dizitart.kno2.KNO2JacksonMapper
import org.dizitart.no2.Nitrite
import org.dizitart.no2.collection.FindOptions
import org.dizitart.no2.common.module.NitriteModule
import org.dizitart.no2.filters.Filter
import org.dizitart.no2.filters.FluentFilter.where
import org.dizitart.no2.mvstore.MVStoreModule
import org.dizitart.no2.transaction.Transaction

@Service(Service.Level.PROJECT)
class NitriteEditSessionPersistenceService(private val project: Project) :
    AbstractEditSessionPersistenceService() {

    private val log: GitHubLogger = DEFAULT_LOGGER
    /**
     * File name resolved against the project's persistence path when the store is opened.
     */
    private val dbName = "copilot-edit-sessions-nitrite.db"

    /**
     * Holds the opened store. It is null until the first successful open, and stays null after a
     * failed attempt, so the next call tries again.
     */
    private var dbInstance: Nitrite? = null
    /**
     * Guards initialization so that concurrent callers open the store at most once.
     */
    private val mutex = Mutex()
    /**
     * Bounded to one thread, so all store work, including opening the file, runs serially; tx
     * blocks on this executor through runBlocking.
     */
    private val executorService: ExecutorService =
        AppExecutorUtil.createBoundedApplicationPoolExecutor(
            "GitHub Copilot Edit Persistence", 1
        )
    private val dispatcher = executorService.asCoroutineDispatcher()

    /**
     * Checks again under the mutex. A caller that waited on the lock finds the instance set by the
     * first caller and returns it without reopening the file. A null result is not stored.
     */
    private suspend fun initDb(): Nitrite? {
        return mutex.withLock {
            dbInstance ?: initDbUnSafe()?.also {
                dbInstance = it
            }
        }
    }

    /**
     * Opens or creates the MVStore file and loads the Jackson mapper module so that entity classes
     * map to documents; it runs on the persistence dispatcher. Called only from initDb, under the
     * mutex. Errors other than cancellation are logged and become null, unless debug or unit-test
     * mode rethrows them.
     */
    private suspend fun initDbUnSafe(): Nitrite? {
        return withContext(dispatcher) {
            try {
                // A project with no persistence path counts as a failed open and takes the catch
                // path below.
                val persistencePath = project.persistencePath()
                    ?: throw RuntimeException("failed to get persistence path")
                val mvStoreModule = MVStoreModule.withConfig()
                    .filePath(NioPathUtil.toCanonicalPath(persistencePath.resolve(dbName)))
                    .build()
                val nitriteModule = NitriteModule.module(KNO2JacksonMapper())
                Nitrite.builder()
                    .loadModule(mvStoreModule)
                    .loadModule(nitriteModule)
                    .openOrCreate()
                    // A transaction opens only repositories the store already has, so all three
                    // are created here.
                    .also {
                        it.getRepository(NtEditSession::class.java)
                        it.getRepository(NtEditTurn::class.java)
                        it.getRepository(NtWorkingSetItem::class.java)
                    }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops, instead of being logged as a
                // store failure.
                throw e
            } catch (e: Exception) {
                log.info("failed to initialize nitrite store with exception: $e")
                e.throwIfDebugModeEnabled()
                null
            }
        }
    }

    /**
     * Fast path that reads the field without the lock; only while it is still null does initDb
     * take the mutex and check again.
     */
    private suspend fun getDb(): Nitrite? {
        return dbInstance ?: initDb()
    }

    /**
     * Runs block inside one Nitrite transaction on the single persistence thread, blocking the
     * calling thread until it finishes. The block's result is returned after commit. If block
     * throws, the transaction is rolled back and the result is null, or the exception escapes in
     * debug or unit-test mode. If the store cannot be opened, block never runs and the result is
     * null. use closes both the session and the transaction.
     */
    private fun <T> tx(block: Transaction.() -> T?): T? = runBlocking(dispatcher) {
        getDb()?.run {
            createSession().use { dbSession ->
                dbSession.beginTransaction().use { tx ->
                    try {
                        // commit runs only after block returns, so a throw inside block skips it
                        // and reaches the rollback.
                        block(tx)
                            .also { tx.commit() }
                    } catch (e: Exception) {
                        tx.rollback()
                        log.warn("Transaction failed with exception", e)
                        e.throwIfDebugModeEnabled()
                        null
                    }
                }
            }
        }
    }

    /**
     * Loads the entity with the given id, lets block mutate it and writes it back; an unknown id
     * or a missing repository does nothing.
     */
    private inline fun <reified T : Any, I : Any> Transaction.update(id: I, block: (T) -> Unit) {
        getRepository(T::class.java)?.let { repo ->
            repo.getById(id)?.let { entity ->
                block(entity)
                repo.update(entity)
            }
        }
    }

    /**
     * Applies block and then update to every entity the filter matches, one at a time; zero
     * matches is a no-op.
     */
    private inline fun <reified T : Any> Transaction.update(filter: Filter, block: (T) -> Unit) {
        getRepository(T::class.java)?.let { repo ->
            repo.find(filter)?.let { entities ->
                for (entity in entities) {
                    block(entity)
                    repo.update(entity)
                }
            }
        }
    }

    /**
     * A failed insert is rolled back and, outside debug mode, only logged.
     */
    override fun createSession(session: PersistedEditSession) {
        tx {
            getRepository(NtEditSession::class.java)?.let { repo ->
                val ntSession = session.toNtEditSession()
                repo.insert(ntSession)
            }
        }
    }

    /**
     * Returns null when the session id is unknown or when either child repository is missing.
     * Otherwise the session is combined with all of its turns and working-set items; the turn
     * lookup does not filter on deletedAt.
     */
    override fun getSession(sessionId: String): PersistedEditSession? =
        tx {
            getRepository(NtEditSession::class.java)?.run {
                getById(sessionId)?.let { session ->
                    val turns = getRepository(NtEditTurn::class.java)?.run {
                        find(where(NtEditTurn::sessionId.name).eq(sessionId))?.toList()
                    } ?: return@tx null
                    val workingSet = getRepository(NtWorkingSetItem::class.java)?.run {
                        find(where(NtWorkingSetItem::sessionId.name).eq(sessionId))?.toList()
                    } ?: return@tx null
                    session.toPersistedEditSession(turns, workingSet)
                }
            }
        }

    /**
     * Returns only sessions whose user field equals user, ordered by activeAt in the requested
     * direction; a null limit means no limit. For example, limit 5 with a descending order gives
     * the five most recently active sessions.
     */
    override fun listSessions(user: String, sortOrder: SortOrder, limit: Int?): List<PersistedEditSession> =
        tx {
            getRepository(NtEditSession::class.java)?.run {
                val nitriteSortOrder = if (sortOrder.isAscending()) {
                    org.dizitart.no2.common.SortOrder.Ascending
                } else {
                    org.dizitart.no2.common.SortOrder.Descending
                }
                val options = FindOptions.orderBy(
                    NtEditSession::activeAt.name,
                    nitriteSortOrder
                )
                // limit changes the options object in place, so its return value is not needed.
                limit?.let { options.limit(it) }
                find(where(NtEditSession::user.name).eq(user), options)
                    ?.toList()
                    ?.toPersistedEditSessions(this@tx)
            } ?: emptyList()
        } ?: emptyList()

    override fun listAllSessions(): List<PersistedEditSession> =
        tx {
            getRepository(NtEditSession::class.java)?.run {
                find().toList().toPersistedEditSessions(this@tx)
            } ?: emptyList()
        } ?: emptyList()

    /**
     * Attaches turns and working set to each session within the same transaction. Unlike
     * getSession, a missing child repository gives empty lists here, and mapNotNull skips any
     * session whose id is null.
     */
    private fun List<NtEditSession>.toPersistedEditSessions(db: Transaction): List<PersistedEditSession> {
        val turnsRepo = db.getRepository(NtEditTurn::class.java)
        val workingSetRepo = db.getRepository(NtWorkingSetItem::class.java)
        return mapNotNull { session ->
            session.id?.let { id ->
                val turns = turnsRepo?.find(where(NtEditTurn::sessionId.name).eq(id))?.toList() ?: emptyList()
                val workingSet = workingSetRepo?.find(where(NtWorkingSetItem::sessionId.name).eq(id))?.toList()
                    ?: emptyList()
                session.toPersistedEditSession(turns, workingSet)
            }
        }
    }

    /**
     * The Instant is stored as epoch milliseconds; an unknown session id is ignored.
     */
    override fun updateActiveAt(sessionId: String, activeAt: Instant) {
        tx { update<NtEditSession, String>(sessionId) { it.activeAt = activeAt.toEpochMilliseconds() } }
    }

    override fun updateModifiedAt(sessionId: String, modifiedAt: Instant) {
        tx { update<NtEditSession, String>(sessionId) { it.modifiedAt = modifiedAt.toEpochMilliseconds() } }
    }

    override fun updateInput(sessionId: String, input: String?) {
        tx { update<NtEditSession, String>(sessionId) { it.input = input } }
    }

    /**
     * Stores the new name and the source's value together as one embedded name object.
     */
    override fun renameSession(sessionId: String, newName: String, source: PersistedChatSessionNameSource) {
        tx { update<NtEditSession, String>(sessionId) { it.name = NtEditSessionName(newName, source.value) } }
    }

    /**
     * Removes the session row, then its turns, then its working-set items, all in one transaction,
     * so a failure rolls back all three. Each later removal runs only if the repository before it
     * was returned.
     */
    override fun deleteSession(sessionId: String) {
        tx {
            getRepository(NtEditSession::class.java)?.run {
                remove(where(NtEditSession::id.name).eq(sessionId))
                getRepository(NtEditTurn::class.java)?.run {
                    remove(where(NtEditTurn::sessionId.name).eq(sessionId))
                    getRepository(NtWorkingSetItem::class.java)
                        ?.remove(where(NtWorkingSetItem::sessionId.name).eq(sessionId))
                }
            }
        }
    }

    /**
     * Deletes only the current user's sessions, as reported by CopilotPluginService, along with
     * their turns and items; sessions of other users stay. When there is no current user, the
     * filter compares user with null.
     */
    override fun deleteAllSessions() {
        tx {
            getRepository(NtEditSession::class.java)?.run {
                val currentUser = CopilotPluginService.getInstance(project).currentUser
                // Ids are collected first because turns and items are matched by sessionId, not by
                // user.
                val sessionIds = find(where(NtEditSession::user.name).eq(currentUser?.name))
                    .map { it.id }
                    .toTypedArray()
                remove(where(NtEditSession::id.name).`in`(*sessionIds))
                getRepository(NtEditTurn::class.java)
                    ?.remove(where(NtEditTurn::sessionId.name).`in`(*sessionIds))
                getRepository(NtWorkingSetItem::class.java)
                    ?.remove(where(NtWorkingSetItem::sessionId.name).`in`(*sessionIds))
            }
        }
    }

    override fun createTurn(turn: PersistedEditTurn) {
        tx {
            getRepository(NtEditTurn::class.java)?.let { repo ->
                val ntTurn = turn.toNtEditTurn()
                repo.insert(ntTurn)
            }
        }
    }

    /**
     * Matches on both turn id and session id, so a turn id that belongs to another session is not
     * found; the first match is returned.
     */
    override fun getTurn(sessionId: String, turnId: String): PersistedEditTurn? =
        tx {
            getRepository(NtEditTurn::class.java)?.run {
                find(
                    where(NtEditTurn::id.name).eq(turnId)
                        .and(where(NtEditTurn::sessionId.name).eq(sessionId))
                )?.firstOrNull()?.toPersistedEditTurn()
            }
        }

    /**
     * The filter is built outside tx; update then changes every turn that matches it.
     */
    override fun updateRating(sessionId: String, turnId: String, rating: Int) {
        val filter = where(NtEditTurn::id.name).eq(turnId)
            .and(where(NtEditTurn::sessionId.name).eq(sessionId))
        tx { update<NtEditTurn>(filter) { it.rating = rating } }
    }

    /**
     * Soft delete: the turn stays in the store with deletedAt set in epoch milliseconds, and
     * restoreTurn clears it back to null.
     */
    override fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant) {
        val filter = where(NtEditTurn::id.name).eq(turnId)
            .and(where(NtEditTurn::sessionId.name).eq(sessionId))
        tx { update<NtEditTurn>(filter) { it.deletedAt = deletedAt.toEpochMilliseconds() } }
    }

    override fun restoreTurn(sessionId: String, turnId: String) {
        val filter = where(NtEditTurn::id.name).eq(turnId)
            .and(where(NtEditTurn::sessionId.name).eq(sessionId))
        tx { update<NtEditTurn>(filter) { it.deletedAt = null } }
    }

    /**
     * Hard delete that removes the row, unlike softDeleteTurn.
     */
    override fun deleteTurn(sessionId: String, turnId: String) {
        tx {
            getRepository(NtEditTurn::class.java)
                ?.remove(
                    where(NtEditTurn::id.name).eq(turnId)
                        .and(where(NtEditTurn::sessionId.name).eq(sessionId))
                )
        }
    }

    /**
     * The session id is given to the conversion; later reads, updates and deletes find items by
     * that sessionId together with file.
     */
    override fun createWorkingSetItem(sessionId: String, item: PersistedWorkingSetItem) {
        tx {
            getRepository(NtWorkingSetItem::class.java)?.let { repo ->
                val ntItem = item.toNtWorkingSetItem(sessionId)
                repo.insert(ntItem)
            }
        }
    }

    /**
     * Items are keyed by session and file together; the first match is returned, or null if there
     * is none.
     */
    override fun getWorkingSetItem(sessionId: String, file: String): PersistedWorkingSetItem? =
        tx {
            getRepository(NtWorkingSetItem::class.java)?.run {
                find(
                    where(NtWorkingSetItem::sessionId.name).eq(sessionId)
                        .and(where(NtWorkingSetItem::file.name).eq(file))
                )?.firstOrNull()?.toPersistedWorkingSetItem()
            }
        }

    /**
     * The state is stored in the serialized form produced by serializeWorkingSetItemState.
     */
    override fun updateWorkingSetItem(sessionId: String, file: String, itemState: PersistedWorkingSetItemState) {
        val filter = where(NtWorkingSetItem::sessionId.name).eq(sessionId)
            .and(where(NtWorkingSetItem::file.name).eq(file))
        tx {
            update<NtWorkingSetItem>(filter) { it.state = serializeWorkingSetItemState(itemState) }
        }
    }

    override fun deleteWorkingSetItem(sessionId: String, file: String) {
        tx {
            getRepository(NtWorkingSetItem::class.java)
                ?.remove(
                    where(NtWorkingSetItem::sessionId.name).eq(sessionId)
                        .and(where(NtWorkingSetItem::file.name).eq(file))
                )
        }
    }

    /**
     * Rethrows in unit-test or debug mode so that failures surface there; elsewhere the caller
     * logs the error and carries on with null.
     */
    private fun Throwable.throwIfDebugModeEnabled() {
        if (application.isUnitTestMode || isDebugModeEnabled()) {
            throw this
        }
    }

    /**
     * Closes the store only if it was opened and is not already closed.
     */
    override fun dispose() {
        dbInstance?.let {
            if (!it.isClosed) {
                it.close()
            }
        }
    }

    companion object {
        private val DEFAULT_LOGGER = GitHubLogger(NitriteEditSessionPersistenceService::class.java)
    }
}
