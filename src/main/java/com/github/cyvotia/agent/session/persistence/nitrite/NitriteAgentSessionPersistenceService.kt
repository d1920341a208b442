package com.github.cyvotia.agent.session.persistence.nitrite

import com.github.cyvotia.agent.session.persistence.AbstractAgentSessionPersistenceService
import com.github.cyvotia.agent.session.persistence.PersistedAgentSession
import com.github.cyvotia.agent.session.persistence.PersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItemState
import com.github.cyvotia.agent.session.persistence.serializeAgentWorkingSetItemState
import com.github.cyvotia.agent.session.persistence.nitrite.entity.NtAgentSession
import com.github.cyvotia.agent.session.persistence.nitrite.entity.NtAgentTurn
import com.github.cyvotia.agent.session.persistence.nitrite.entity.NtAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.nitrite.entity.asPersistedAgentSession
import com.github.cyvotia.agent.session.persistence.nitrite.entity.asPersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.nitrite.entity.toNtAgentSession
import com.github.cyvotia.agent.session.persistence.nitrite.entity.toNtAgentTurn
import com.github.cyvotia.agent.session.persistence.nitrite.entity.toNtAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.nitrite.entity.toPersistedAgentSession
import com.github.cyvotia.agent.session.persistence.nitrite.entity.toPersistedAgentWorkingSetItem
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.chat.session.persistence.isAscending
import com.github.cyvotia.platform.utils.isDebugModeEnabled
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.util.application
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.dizitart.kno2.KNO2JacksonMapper
import org.dizitart.no2.Nitrite
import org.dizitart.no2.collection.FindOptions
import org.dizitart.no2.common.module.NitriteModule
import org.dizitart.no2.filters.Filter
import org.dizitart.no2.filters.FluentFilter.where
import org.dizitart.no2.mvstore.MVStoreModule

/**
 * Project-level service extending [AbstractAgentSessionPersistenceService], backed by the
 * Nitrite embedded document database.
 *
 * The database file (`copilot-agent-sessions-nitrite.db`) is stored inside the persistence
 * directory returned by `persistencePath(project)`.
 *
 * ### Entities
 * Three entity types are stored in separate repositories:
 * - [NtAgentSession]: one document per agent session.
 * - [NtAgentTurn]: one document per turn, with a `sessionId` reference.
 * - [NtAgentWorkingSetItem]: one document per working-set item, with a `sessionId` reference.
 *
 * ### Thread safety
 * All database operations run on a single-threaded [dispatcher] derived from [executorService]; the
 * [mutex] ensures only one coroutine initialises the database at a time.  Actual DB access is
 * wrapped in a Nitrite transaction.
 *
 * ### Error handling
 * Exceptions during database initialisation or transactions are re-thrown if
 * unit-test mode or [com.github.cyvotia.platform.utils.isDebugModeEnabled]
 * is set, and logged-and-swallowed otherwise.
 *
 * @param project The owning [Project]; used to locate the persistence path.
 */
@Service(Service.Level.PROJECT)
class NitriteAgentSessionPersistenceService(private val project: Project) : AbstractAgentSessionPersistenceService() {

    /**
     * The logger is created once, here, and not on every log call.
     */
    private val log = DEFAULT_LOGGER

    /**
     * Changing this name opens a new file, and sessions stored under the old name are no longer
     * read.
     */
    private val dbName = "copilot-agent-sessions-nitrite.db"

    /** The live [Nitrite] database instance; `null` until first initialisation. */
    private var dbInstance: Nitrite? = null

    /** Mutex guarding single-threaded database initialization. */
    private val mutex = Mutex()

    /** Single-thread executor used as the coroutine dispatcher for all database operations. */
    private val executorService: ExecutorService = 
        AppExecutorUtil.createBoundedApplicationPoolExecutor("GitHub Copilot Agent Persistence", 1)

    /** Coroutine dispatcher wrapping [executorService]; guarantees all DB ops run on one thread. */
    private val dispatcher = executorService.asCoroutineDispatcher()

    /**
     * Initializes the Nitrite database instance with the appropriate store module and Jackson plugin.
     * This method assumes the caller already holds the mutex lock.
     * It should not be called directly. Use [initDb] instead.
     * 
     * @return The initialized [Nitrite] database instance, or `null` if initialization failed.
     * @throws Exception If database initialization fails and should be re-thrown (e.g., in test mode or debug mode).
     */
    private suspend fun initDbUnSafe(): Nitrite? = withContext(dispatcher) {
        try {
            // A missing path is thrown so that it goes through the same log-and-maybe-rethrow path
            // as any other failure.
            val persistencePath = project.persistencePath() ?: throw RuntimeException("failed to get persistence path")

            // The path is canonicalised before it is handed to the MVStore.
            val storeModule = MVStoreModule.withConfig()
                    .filePath(NioPathUtil.toCanonicalPath(persistencePath.resolve(dbName)))
                    .build()

            // The Jackson mapper is what maps the entity classes to and from Nitrite documents.
            // Without it, `getRepository` on those classes has no mapper to use.
            val jacksonModule = NitriteModule.module(KNO2JacksonMapper())

            return@withContext Nitrite.builder()
                .loadModule(storeModule)
                .loadModule(jacksonModule)
                .openOrCreate()
        } catch (ex: CancellationException) {
            // Cancellation is rethrown before the generic catch, so it is not logged as an
            // initialisation error or turned into a `null` result.
            throw ex
        } catch (e: Exception) {
            log.error("Failed to initialize Nitrite database", e)
            throwIfDebugModeEnabled(e)
        }
        // A `null` here leaves `dbInstance` unset, so every later database call retries the
        // initialisation.
        return@withContext null
    }

    /**
     * Initializes the database and updates the instance if successful.
     * This method acquires a mutex lock to ensure thread-safe initialization.
     *
     * @return The [Nitrite] database instance, or `null` if initialization failed.
     */
    private suspend fun initDb(): Nitrite? = mutex.withLock {
        // The field is checked again under the lock, so a coroutine that waited behind a
        // successful initialisation reuses its instance instead of opening the file a second time.
        // A failed attempt stores nothing, so the next call tries again.
        dbInstance ?: initDbUnSafe()?.also { dbInstance = it }
    }

    /**
     * Gets the database instance for read/write operations.
     * If the database has not been initialized yet, this method will attempt to initialize it.
     *
     * @return The [Nitrite] database instance, or `null` if the database is not available.
     */
    private suspend fun getDb(): Nitrite? = dbInstance ?: initDb()

    /**
     * Rethrows [t] when in unit-test mode or debug mode; silently swallows it otherwise.
     */
    private fun throwIfDebugModeEnabled(t: Throwable) {
        // Outside tests and debug mode, the caller continues and the failure is only visible in
        // the log.
        if (application.isUnitTestMode || isDebugModeEnabled()) {
            throw t
        }
    }

    /**
     * Executes [block] inside a Nitrite transaction on the single-threaded [dispatcher].
     * Commits on success; rolls back and logs on failure. Returns `null` if the DB is unavailable
     * or the block throws (exception is swallowed/rethrown based on [throwIfDebugModeEnabled]).
     *
     * @param T Return type of [block].
     * @param block Function receiving the open [Nitrite] instance.
     * @return Result of [block], or `null` on failure / unavailable DB.
     */
    private suspend fun <T> tx(block: (Nitrite) -> T?) : T? {
        // The catches below deliberately catch `Exception` and `Throwable` so that a failed
        // operation cannot escape to callers outside test or debug mode.
        @Suppress("TooGenericExceptionCaught")
        return withContext(dispatcher) {
            try {
                // `getDb` may initialise the database here. Its own switch to the same dispatcher
                // runs on this thread.
                getDb()?.let { db ->
                    db.createSession().use { session ->
                        session.beginTransaction().use { transaction ->
                            try {
                                // The block receives the database rather than the transaction, and
                                // it fetches its repositories from that database itself.
                                val result = block(db)
                                transaction.commit()
                                // Returning from inside the two `use` blocks still closes the
                                // transaction and then the session before the value leaves
                                // `withContext`.
                                return@withContext result
                            } catch (e: Exception) {
                                // The rollback happens before logging, so a failed block leaves no
                                // partial commit from this transaction.
                                transaction.rollback()
                                log.warn("Transaction failed with exception", e)
                                throwIfDebugModeEnabled(e)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // This also catches what the inner catch rethrows in test or debug mode, so such a
                // failure is logged twice and then rethrown again. It also covers failures from
                // `getDb`, from opening the session and from closing it.
                log.warn("transaction failed with exception: $e")
                throwIfDebugModeEnabled(e)
            }
            // This is reached when the database is unavailable, when a repository is missing, or
            // when an exception was logged and swallowed. Callers therefore cannot tell "not
            // found" from "failed".
            return@withContext null
        }
    }

    /**
     * Convenience overload: finds the document with the given [id], applies [block], and writes it back.
     * No-op if the document does not exist.
     */
    private suspend inline fun <I: Any, reified T : Any> update(id: I, noinline block: (T) -> Unit) {
        tx { db ->
            db.getRepository(T::class.java)?.let { repo ->
                repo.getById(id)?.let { entity ->
                    block(entity)
                    // The entity is written back after `block` runs, so `block` has to change the
                    // passed object in place. A returned value is ignored.
                    repo.update(entity)
                }
            }
        }
    }

    /**
     * Convenience overload: finds documents matching [filter], applies [block], and writes them back.
     * No-op if no documents match.
     */
    private suspend inline fun <reified T : Any> update(filter: Filter, noinline block: (T) -> Unit) {
        tx { db: Nitrite ->
            db.getRepository(T::class.java)?.let { repo ->
                repo.find(filter)?.forEach { entity ->
                    block(entity)
                    // Every matching document is mutated and updated one by one, all within the
                    // single `tx` call.
                    repo.update(entity)
                }
            }
        }
    }

    /**
     * Inserts a new [NtAgentSession] document from [PersistedAgentSession].
     */
    override suspend fun createSession(session: PersistedAgentSession) {
        tx { db: Nitrite ->
            db.getRepository(NtAgentSession::class.java)?.let {
                it.insert(session.toNtAgentSession())
            }
        }
    }

    /**
     * Reads the session document plus all turn documents and working-set item documents for [sessionId].
     * Returns `null` if the session does not exist or the DB is unavailable.
     */
    override suspend fun getSession(sessionId: String): PersistedAgentSession? {
        return tx { db: Nitrite ->
            db.getRepository(NtAgentSession::class.java)?.let { sessionRepository ->
                sessionRepository.getById(sessionId)?.let { session ->
                    db.getRepository(NtAgentTurn::class.java)?.let { agentTurnRepository ->
                        val turns = agentTurnRepository.find(where("sessionId").eq(sessionId)).toList()
                        db.getRepository(NtAgentWorkingSetItem::class.java)?.let { workingSetItemRepository ->
                            val workingSetItems = workingSetItemRepository.find(where("sessionId").eq(sessionId)).toList()
                            // `return@let` leaves only the innermost `let`, and its value becomes
                            // the result of each enclosing `let`. If any repository is
                            // unavailable, the whole result is `null`.
                            return@let session.toPersistedAgentSession(turns, workingSetItems)
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds up to [limit] sessions belonging to [user], ordered by `activeAt` in [sortOrder].
     * Related turns and working-set items are fetched per session and assembled into [PersistedAgentSession]s.
     */
    override suspend fun listSessions(user: String, sortOrder: SortOrder, limit: Int?): List<PersistedAgentSession> {
        // A failed or unavailable database gives an empty list, the same as a user with no
        // sessions.
        return tx { db -> 
            db.getRepository(NtAgentSession::class.java)?.let { sessionRepository ->
                val ntSortOrder = if (sortOrder.isAscending()) {
                    org.dizitart.no2.common.SortOrder.Ascending
                } else {
                    org.dizitart.no2.common.SortOrder.Descending
                }
                // Sessions are ordered by their `activeAt` field before the limit is applied.
                val findOptions = FindOptions.orderBy("activeAt", ntSortOrder).limit(limit)
                
                val sessions = sessionRepository.find(where("user").eq(user), findOptions).toList()
                // Each session costs two further finds, for its turns and its working-set items.
                // For example, a limit of 20 leads to 40 additional queries inside this one
                // transaction.
                return@let sessions.toPersistedAgentSessions(db)
            }
        } ?: emptyList()
    }

    /**
     * All users' sessions are returned, with no ordering and no limit.
     */
    override suspend fun listAllSessions(): List<PersistedAgentSession> {
        return tx { db ->
            db.getRepository(NtAgentSession::class.java)?.let { sessionRepository ->
                val sessions = sessionRepository.find().toList()
                return@let sessions.toPersistedAgentSessions(db)
            }
        } ?: emptyList()
    }

    private fun List<NtAgentSession>.toPersistedAgentSessions(db: Nitrite): List<PersistedAgentSession> {
        val turnRepository = db.getRepository(NtAgentTurn::class.java)
        val workingSetItemRepository = db.getRepository(NtAgentWorkingSetItem::class.java)

        // Sessions without an id are skipped, because their turns and items cannot be looked up.
        return mapNotNull { session: NtAgentSession ->
            val sessionId = session.id ?: return@mapNotNull null
            // A missing repository yields empty lists here, so the session is still listed.
            // `getSession`, in contrast, returns `null` in that case.
            val turns = turnRepository?.find(where("sessionId").eq(sessionId))?.toList() ?: emptyList()
            val workingSetItems = workingSetItemRepository?.find(where("sessionId").eq(sessionId))?.toList() ?: emptyList()
            session.toPersistedAgentSession(turns, workingSetItems)
        }
    }

    /**
     * Applies [block] to a [PersistedAgentSession] view of the session document for [sessionId] and writes
     * the session document back (updating only the session document, not turns/working-set items).
     */
    override suspend fun updateSession(sessionId: String, block: (PersistedAgentSession) -> Unit) {
        update<String, NtAgentSession>(sessionId) { session ->
            block(session.asPersistedAgentSession())
        }
    }

    /**
     * Deletes the session document, all its turn documents, and all its working-set item documents.
     * Stops early if one of the repositories is unavailable.
     */
    override suspend fun deleteSession(sessionId: String) {
        tx { db: Nitrite ->
            db.getRepository(NtAgentSession::class.java)?.let { sessionRepository ->
                sessionRepository.remove(where("id").eq(sessionId))

                // The session document is already removed at this point. If the turn repository is
                // unavailable, neither turns nor working-set items are deleted.
                db.getRepository(NtAgentTurn::class.java)?.let { turnRepository ->
                    turnRepository.remove(where("sessionId").eq(sessionId))

                    db.getRepository(NtAgentWorkingSetItem::class.java)?.let { workingSetItemRepository ->
                        workingSetItemRepository.remove(where("sessionId").eq(sessionId))
                    }
                }
            }
        }
    }

    /**
     * Collects all session IDs for [user], then deletes the corresponding session documents and
     * associated turn/working-set item documents within the same transaction.
     */
    override suspend fun deleteAllSessions(user: String) {
        tx { db: Nitrite ->
            db.getRepository(NtAgentSession::class.java)?.let { sessionRepository ->
                val cursor = sessionRepository.find(where("user").eq(user))
                // The ids are collected before the removal below, because once the session
                // documents are gone the `user` filter can no longer find them. Sessions whose id
                // is null are dropped here, so their turns and items are kept.
                var sessionIds : Array<String> = cursor.mapNotNull { it.id }.toTypedArray()

                sessionRepository.remove(where("user").eq(user))

                // When the user has no sessions, the turn and item repositories are not touched at
                // all.
                if (sessionIds.isNotEmpty()) {
                    // The repositories are nested, so an unavailable turn repository also skips
                    // removing the working-set items.
                    db.getRepository(NtAgentTurn::class.java)?.let { turnRepository ->
                        turnRepository.remove(where("sessionId").`in`(*sessionIds))

                        db.getRepository(NtAgentWorkingSetItem::class.java)?.let { workingSetItemRepository ->
                            workingSetItemRepository.remove(where("sessionId").`in`(*sessionIds))
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the turn document matching both [turnId] and [sessionId], or `null` if not found.
     */
    override suspend fun getTurn(sessionId: String, turnId: String): PersistedAgentTurn? {
        // Both ids must match, so a turn id belonging to another session is never returned.
        return tx { db: Nitrite ->
            db.getRepository(NtAgentTurn::class.java)?.let { repo ->
                repo.find(where("id").eq(turnId).and(where("sessionId").eq(sessionId)))
                    .firstOrNull()
                    ?.asPersistedAgentTurn()
            }
        } 
    }

    /**
     * Inserts a new [NtAgentTurn] document from [PersistedAgentTurn].
     */
    override suspend fun createTurn(turn: PersistedAgentTurn) {
        tx { db: Nitrite ->
            db.getRepository(NtAgentTurn::class.java)?.let { repo ->
                repo.insert(turn.toNtAgentTurn())
            }
        } 
    }

    /**
     * Applies [block] to each document matching [turnId] and [sessionId], writing them back.
     */
    override suspend fun updateTurn(sessionId: String, turnId: String, block: (PersistedAgentTurn) -> Unit) {
        // This filter may match more than one document, and each match is passed to `block`.
        val filter = where("id").eq(turnId).and(where("sessionId").eq(sessionId))
        update<NtAgentTurn>(filter) { turn ->
            block(turn.asPersistedAgentTurn())
        }
    }

    /**
     * Removes all turn documents matching both [turnId] and [sessionId].
     */
    override suspend fun deleteTurn(sessionId: String, turnId: String) {
        tx { db: Nitrite ->
            db.getRepository(NtAgentTurn::class.java)?.let { repo ->
                repo.remove(where("id").eq(turnId).and(where("sessionId").eq(sessionId)))
            }
        }
    }

    /**
     * Returns the first working-set item document matching [sessionId] and [fileUrl], or `null`.
     */
    override suspend fun getWorkingSetItem(sessionId: String, fileUrl: String): PersistedAgentWorkingSetItem? {
        return tx { db: Nitrite ->
            db.getRepository(NtAgentWorkingSetItem::class.java)?.let { repo ->
                repo.find(where("sessionId").eq(sessionId).and(where("fileUrl").eq(fileUrl)))
                    .firstOrNull()
                    ?.toPersistedAgentWorkingSetItem()
            }
        }
    }

    /**
     * Inserts a new [NtAgentWorkingSetItem] document from [PersistedAgentWorkingSetItem].
     */
    override suspend fun createWorkingSetItem(sessionId: String, item: PersistedAgentWorkingSetItem) {
        // Nothing checks for an existing item with the same `fileUrl`. If duplicates exist,
        // `getWorkingSetItem` returns only the first, while update and delete affect all of them.
        tx { db: Nitrite ->
            db.getRepository(NtAgentWorkingSetItem::class.java)?.let { repo ->
                repo.insert(item.toNtAgentWorkingSetItem(sessionId))
            }
        }
    }

    /**
     * Updates the `state` field of every working-set item document matching [sessionId] and [fileUrl]
     * to the serialised form of [itemState].
     */
    override suspend fun updateWorkingSetItem(sessionId: String, fileUrl: String,
                                              itemState: PersistedAgentWorkingSetItemState) {
        val filter = where("sessionId").eq(sessionId).and(where("fileUrl").eq(fileUrl))
        update<NtAgentWorkingSetItem>(filter) { item ->
            item.state = serializeAgentWorkingSetItemState(itemState)
        }
    }

    /**
     * Removes all working-set item documents matching both [sessionId] and [fileUrl].
     */
    override suspend fun deleteWorkingSetItem(sessionId: String, fileUrl: String) {
        tx { db: Nitrite ->
            db.getRepository(NtAgentWorkingSetItem::class.java)?.let { repo ->
                repo.remove(where("sessionId").eq(sessionId).and(where("fileUrl").eq(fileUrl)))
            }
        }
    }

    /**
     * Closes the Nitrite database (if open) and shuts down the background executor.
     */
    override fun dispose() {
        // `dbInstance` is null when the database was never opened or its initialisation failed, so
        // there is nothing to close.
        // The close runs on the database thread, after any operation already queued there.
        executorService.execute {
            dbInstance?.let { 
                if (!it.isClosed) {
                    it.close()
                }
            }
        }
        // `shutdown` lets tasks already queued on the executor run, but rejects any that are
        // submitted afterwards.
        executorService.shutdown()
    }

    companion object {
        /**
         * This getter builds a new logger on every access. `log` keeps the one created when the
         * service is constructed.
         */
        private val DEFAULT_LOGGER: GitHubLogger get() = GitHubLogger(NitriteAgentSessionPersistenceService::class.java)
    }
}
