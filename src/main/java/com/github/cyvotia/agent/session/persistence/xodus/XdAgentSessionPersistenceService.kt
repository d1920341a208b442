/*
 * Stores agent sessions, their turns and working-set items for one project in a Xodus entity store
 * through Xodus-DNQ, and opens that store only when it is first needed. Every public operation
 * except dispose goes through tx, which moves onto a single-thread dispatcher, gets or opens the
 * store through getStore and runs a non-suspending block inside a store transaction. Any exception
 * is logged and becomes null, so reads return null or an empty list and writes quietly do nothing.
 * Turns and working-set items are always looked up together with their session id by private query
 * helpers.
 */
package com.github.cyvotia.agent.session.persistence.xodus

import com.github.cyvotia.agent.session.persistence.AbstractAgentSessionPersistenceService
import com.github.cyvotia.agent.session.persistence.PersistedAgentSession
import com.github.cyvotia.agent.session.persistence.PersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItemState
import com.github.cyvotia.agent.session.persistence.xodus.entity.XdAgentMessage
import com.github.cyvotia.agent.session.persistence.xodus.entity.XdAgentSession
import com.github.cyvotia.agent.session.persistence.xodus.entity.XdAgentTurn
import com.github.cyvotia.agent.session.persistence.xodus.entity.XdAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.xodus.entity.asPersistedAgentSession
import com.github.cyvotia.agent.session.persistence.xodus.entity.asPersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.xodus.entity.serialize
import com.github.cyvotia.agent.session.persistence.xodus.entity.toPersistedAgentSession
import com.github.cyvotia.agent.session.persistence.xodus.entity.toPersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.xodus.entity.toPersistedAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.xodus.entity.toXdAgentSession
import com.github.cyvotia.agent.session.persistence.xodus.entity.toXdAgentTurn
import com.github.cyvotia.agent.session.persistence.xodus.entity.toXdAgentWorkingSetItem
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.chat.session.persistence.isAscending
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAgent
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdClient
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdConfirmationRequest
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdConfirmationResponse
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdNotification
import com.github.cyvotia.chat.session.persistence.xodus.tx
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.store.container.createTransientEntityStore
import kotlinx.dnq.util.initMetaData

@Service(Service.Level.PROJECT)
class XdAgentSessionPersistenceService(private val project: Project) : AbstractAgentSessionPersistenceService() {

    /**
     * log keeps one logger for the instance, because DEFAULT_LOGGER builds a new GitHubLogger each
     * time it is read.
     */
    private val log = DEFAULT_LOGGER

    /**
     * Read and written only on the single-thread dispatcher, under storeLock in getStore.
     */
    private var storeInstance: TransientEntityStore? = null

    /**
     * The pool is bounded to one thread, so tasks sent to the dispatcher run one at a time in the
     * order they are submitted.
     */
    private val executorService =
        AppExecutorUtil.createBoundedApplicationPoolExecutor("GitHub Copilot Agent Persistence", 1)

    private val dispatcher = executorService.asCoroutineDispatcher()

    /**
     * The converted entity is not returned, and tx only logs failures, so the caller cannot tell
     * whether the session was stored.
     */
    override suspend fun createSession(session: PersistedAgentSession) {
        tx {
            session.toXdAgentSession()
        }
    }

    override suspend fun getSession(sessionId: String): PersistedAgentSession? {
        return tx {
            getXdSession(sessionId)?.toPersistedAgentSession()
        }
    }

    private fun getXdSession(sessionId: String): XdAgentSession? {
        return XdAgentSession.query(XdAgentSession::id eq sessionId)
            .firstOrNull()
    }

    override suspend fun listSessions(
        user: String,
        sortOrder: SortOrder,
        limit: Int?
    ): List<PersistedAgentSession> {
        // tx gives null when the store cannot be opened or the query throws, so a broken store
        // looks the same as a user with no sessions.
        return tx {
            getXdSessions(user, sortOrder, limit)
                .map { xd -> xd.toPersistedAgentSession() }
        } ?: emptyList()
    }

    override suspend fun listAllSessions(): List<PersistedAgentSession> {
        return tx {
            XdAgentSession.all()
                .toList()
                .map { xd  -> xd.toPersistedAgentSession() }
        } ?: emptyList()
    }

    private fun getXdSessions(
        user: String,
        sortOrder: SortOrder,
        limit: Int?
    ): List<XdAgentSession> {
        // Sessions are filtered by user, sorted by activeAt in the direction taken from sortOrder,
        // then cut to limit. For example, a descending order with limit 5 gives the five sessions
        // with the largest activeAt.
        return XdAgentSession.query(XdAgentSession::user eq user)
            .sortedBy(XdAgentSession::activeAt, sortOrder.isAscending())
            .limitIfNeed(limit)
            .toList()
    }

    /**
     * block runs inside the write transaction and cannot suspend. If no session has this id, block
     * is never called.
     */
    override suspend fun updateSession(sessionId: String, block: (PersistedAgentSession) -> Unit) {
        tx {
            getXdSession(sessionId)?.asPersistedAgentSession()?.apply(block)
        }
    }

    override suspend fun deleteSession(sessionId: String) {
        tx {
            getXdSession(sessionId)?.delete()
        }
    }

    override suspend fun deleteAllSessions(user: String) {
        tx {
            // The matches are collected into a list first, so no entity is deleted while the query
            // is still being read.
            XdAgentSession.query(XdAgentSession::user eq user)
                .toList()
                .forEach { it.delete() }
        }
    }

    override suspend fun getTurn(sessionId: String, turnId: String): PersistedAgentTurn? {
        return tx {
            getXdTurn(sessionId, turnId)?.toPersistedAgentTurn()
        }
    }

    override suspend fun createTurn(turn: PersistedAgentTurn) {
        tx {
            // The new turn is added to the session's turns link. If the session does not exist, no
            // turn is stored and nothing is reported.
            getXdSession(turn.sessionId)?.turns?.add(turn.toXdAgentTurn())
        }
    }

    override suspend fun updateTurn(
        sessionId: String,
        turnId: String,
        block: (PersistedAgentTurn) -> Unit
    ) {
        tx {
            // Named arguments are used because getXdTurn takes sessionId first.
            getXdTurn(turnId = turnId, sessionId = sessionId)?.apply {
                block(asPersistedAgentTurn())
            }
        }
    }

    override suspend fun deleteTurn(sessionId: String, turnId: String) {
        tx {
            getXdTurn(sessionId, turnId)?.delete()
        }
    }

    override suspend fun getWorkingSetItem(sessionId: String, fileUrl: String): PersistedAgentWorkingSetItem? {
        return tx {
            getXdWorkingSetItem(sessionId, fileUrl)?.toPersistedAgentWorkingSetItem()
        }
    }

    /**
     * Both ids must match, so a turn id that exists only under another session gives null.
     */
    private fun getXdTurn(sessionId: String, turnId: String): XdAgentTurn? {
        return XdAgentTurn.query(
            (XdAgentTurn::id eq turnId).and(XdAgentTurn::sessionId eq sessionId)
        ).firstOrNull()
    }

    override suspend fun createWorkingSetItem(
        sessionId: String,
        item: PersistedAgentWorkingSetItem
    ) {
        tx {
            // As with createTurn, a missing session means the item is dropped without notice.
            getXdSession(sessionId)?.workingSetItem?.add(item.toXdAgentWorkingSetItem())
        }
    }

    override suspend fun updateWorkingSetItem(
        sessionId: String,
        fileUrl: String,
        itemState: PersistedAgentWorkingSetItemState
    ) {
        tx {
            // Only the state is changed. It is stored in serialized form, and a missing session or
            // item leaves nothing to update.
            getXdWorkingSetItem(sessionId, fileUrl)?.apply {
                state = itemState.serialize()
            }
        }
    }

    override suspend fun deleteWorkingSetItem(sessionId: String, fileUrl: String) {
        tx {
            // The session is looked up twice in the same transaction: once inside
            // getXdWorkingSetItem and once here to reach its workingSetItem link.
            val item = getXdWorkingSetItem(sessionId, fileUrl)
            if (item != null) {
                // The item is taken off the session's workingSetItem link rather than deleted with
                // delete.
                getXdSession(sessionId)?.workingSetItem?.remove(item)
            }
        }
    }

    /**
     * The query searches only this session's own items and returns the first item whose fileUrl
     * matches. It gives null when either the session or the item is missing.
     */
    private fun getXdWorkingSetItem(sessionId: String, fileUrl: String): XdAgentWorkingSetItem? {
        return getXdSession(sessionId)?.workingSetItem?.query(XdAgentWorkingSetItem::fileUrl eq fileUrl)
            ?.firstOrNull()
    }

    /**
     * If the store was never opened, or every attempt to open it failed, there is nothing to
     * close.
     */
    override fun dispose() {
        storeInstance?.close()
    }

    /**
     * A missing persistence path is thrown as an exception, so it follows the same path as any
     * other failure: it is logged and gives null. Entities are registered before the store is
     * created, and metadata is set up only after the store exists.
     */
    private suspend fun initStore(): TransientEntityStore? = withContext(dispatcher) {
        try {
            val persistencePath = project.persistencePath()
                ?: throw RuntimeException("failed to get persistence path")

            // This runs again on every attempt to open the store, including retries after a
            // failure.
            registerXdEntities()

            val store = createTransientEntityStore(persistencePath.toFile(), ENTITY_STORE_NAME)

            initMetaData(XdModel.hierarchy, store)

            store
        } catch (ex: Throwable) {
            log.info("failed to initialize xodus store with exception: $ex")
            null
        }
    }

    /**
     * This lock guards storeInstance across the suspension points in initStore.
     */
    private val storeLock = Mutex()

    /**
     * A failed init leaves storeInstance null, so the next transaction tries to open the store
     * again. A store that opened is cached. initStore suspends while it asks for the persistence
     * path, which frees the single thread, so the lock keeps two first transactions from opening
     * the store twice.
     */
    private suspend fun getStore() = storeLock.withLock { withContext(dispatcher) { storeInstance ?: initStore().also {
        storeInstance = it
    } } }

    /**
     * Registers the agent entity types together with entity types from the chat persistence
     * package. It must run before initMetaData in initStore.
     */
    private fun registerXdEntities() = XdModel.registerNodes(
        XdAgentSession,
        XdAgentTurn,
        XdAgentWorkingSetItem,
        XdAgentTurn,
        XdAgentMessage,
        XdAgent,
        XdConfirmationRequest,
        XdConfirmationResponse,
        XdNotification,
        XdClient,
    )

    /**
     * By default the transaction is read-write, has no query-cancelling policy and has isNew
     * false. A null result can mean a failure, a store that did not open, or a block that itself
     * returned null.
     */
    private suspend fun <T> tx(
        readonly: Boolean = false,
        queryCancellingPolicy: QueryCancellingPolicy? = null,
        isNew: Boolean = false,
        block: (TransientStoreSession) -> T
    ): T? = withContext(dispatcher) {
        try {
            // When getStore returns null, the block is never run and tx returns null.
            getStore()?.tx(readonly, queryCancellingPolicy, isNew, block)
        } catch (ex: Throwable) {
            log.info("transaction failed with exception: $ex")
            null
        }
    }

    /**
     * A null limit returns the query unchanged, so all matching sessions are kept.
     */
    private fun XdQuery<XdAgentSession>.limitIfNeed(limit: Int?): XdQuery<XdAgentSession> {
        return if (limit != null) {
            this.take(limit)
        } else {
            this
        }
    }

    companion object {

        /**
         * This name is passed with the persistence folder to createTransientEntityStore.
         */
        private const val ENTITY_STORE_NAME = "copilot-agent"

        /**
         * This is a getter, so each read creates a new logger.
         */
        private val DEFAULT_LOGGER
            get() = GitHubLogger(XdAgentSessionPersistenceService::class.java)
    }
}
