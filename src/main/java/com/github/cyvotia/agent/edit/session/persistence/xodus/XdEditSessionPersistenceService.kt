/*
 * Keeps edit sessions, their turns and their working-set items in a per-project Xodus entity store
 * through the DNQ entity model. The store is opened once while the service is built, and every
 * public method then does its work inside the private tx wrapper, converting between the persisted
 * data classes and the Xd entities. When the store cannot be opened or a transaction throws, the
 * error is logged and the result becomes null. Reads then return null or an empty list, and writes
 * do nothing. Turns and working-set items are always looked up through their owning session id,
 * and dispose closes the store.
 */
package com.github.cyvotia.agent.edit.session.persistence.xodus

import com.github.cyvotia.agent.edit.session.persistence.AbstractEditSessionPersistenceService
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSession
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditTurn
import com.github.cyvotia.agent.edit.session.persistence.PersistedWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.PersistedWorkingSetItemState
import com.github.cyvotia.agent.edit.session.persistence.serialize
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.XdEditMessage
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.XdEditSession
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.toPersistedEditSession
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.toXdEditSession
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.XdEditTurn
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.toPersistedEditTurn
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.toXdTurn
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.XdEditedDocument
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.XdWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.toPersistedWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.toXdWorkingSetItem
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.isAscending
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.chat.session.persistence.xodus.tx
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdClient
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import kotlinx.dnq.store.container.createTransientEntityStore
import kotlinx.dnq.util.initMetaData

/**
 * Project level, so each open project gets its own instance and its own store.
 */
@Service(Service.Level.PROJECT)
class XdEditSessionPersistenceService(
    private val project: Project,
    private val coroutineScope: CoroutineScope
) : AbstractEditSessionPersistenceService() {

    private val log = GitHubLogger(this::class.java)
    /**
     * Property initializers run in declaration order, so log already exists when initStore's catch
     * block uses it. If opening fails this is null, and every tx call returns null without
     * touching a store.
     */
    private val store = initStore()

    override fun createSession(session: PersistedEditSession) {
        // The returned entity is ignored. Only its creation inside this transaction matters.
        tx {
            session.toXdEditSession()
        }
    }

    override fun getSession(sessionId: String): PersistedEditSession? {
        return tx {
            val xdSession = getXdSession(sessionId)
            // The conversion runs inside the transaction because entity properties are read from
            // the open store session.
            xdSession?.toPersistedEditSession()
        }
    }

    private fun getXdSession(sessionId: String): XdEditSession? {
        // No match gives null. If several sessions share an id, whichever the query yields first
        // is used.
        return XdEditSession.query(XdEditSession::id eq sessionId).firstOrNull()
    }

    override fun listSessions(user: String, sortOrder: SortOrder, limit: Int?): List<PersistedEditSession> {
        return tx {
            val xdSessions = getXdSessions(user, sortOrder, limit)
            xdSessions.map { it.toPersistedEditSession() }
        } ?: listOf()
    }

    override fun listAllSessions(): List<PersistedEditSession> {
        return tx {
            val xdSessions = XdEditSession.all().toList()
            xdSessions.map { it.toPersistedEditSession() }
        } ?: listOf()
    }

    private fun getXdSessions(user: String, sortOrder: SortOrder, limit: Int?): List<XdEditSession> {
        // Sorting comes before the limit. For example, a descending order with limit 5 yields the
        // five most recently active sessions of that user.
        val query = XdEditSession.query(XdEditSession::user eq user)
            .sortedBy(XdEditSession::activeAt, sortOrder.isAscending())
        return query.limitIfNeed(limit).toList()
    }

    /**
     * A null limit leaves the query uncapped.
     */
    private fun XdQuery<XdEditSession>.limitIfNeed(limit: Int?): XdQuery<XdEditSession> {
        return if (limit != null) {
            take(limit)
        } else {
            this
        }
    }

    /**
     * Instants are stored as epoch milliseconds, so any sub-millisecond precision is dropped.
     */
    override fun updateActiveAt(sessionId: String, activeAt: Instant) {
        updateSession(sessionId) { xdSession ->
            xdSession.activeAt = activeAt.toEpochMilliseconds()
        }
    }

    override fun updateModifiedAt(sessionId: String, modifiedAt: Instant) {
        updateSession(sessionId) { xdSession ->
            xdSession.modifiedAt = modifiedAt.toEpochMilliseconds()
        }
    }

    override fun updateInput(sessionId: String, input: String?) {
        updateSession(sessionId) { xdSession ->
            xdSession.input = input
        }
    }

    override fun renameSession(
        sessionId: String,
        newName: String,
        source: PersistedChatSessionNameSource
    ) {
        updateSession(sessionId) { xdSession ->
            xdSession.name = newName
            // Stores the source's value rather than the source object, and the name and source are
            // changed in the same transaction.
            xdSession.nameSource = source.value
        }
    }

    /**
     * All four session updates share this helper. When the session is missing, block never runs
     * and null comes back. Otherwise the changes are committed when tx finishes.
     */
    private fun updateSession(
        sessionId: String,
        block: (XdEditSession) -> Unit
    ): XdEditSession? {
        return tx {
            getXdSession(sessionId)?.also(block)
        }
    }

    override fun deleteSession(sessionId: String) {
        tx {
            // Deleting an unknown id does nothing.
            getXdSession(sessionId)?.delete()
        }
    }

    override fun deleteAllSessions() {
        tx {
            // toList takes a snapshot first, so entities are deleted while looping over a fixed
            // list rather than over the live query.
            XdEditSession.all().toList().forEach {
                it.delete()
            }
        }
    }

    override fun createTurn(turn: PersistedEditTurn) {
        tx {
            // With the safe-call chain, toXdTurn is evaluated only when the session exists, so a
            // turn for an unknown session is neither converted nor stored.
            getXdSession(turn.sessionId)?.turns?.add(turn.toXdTurn())
        }
    }

    override fun getTurn(sessionId: String, turnId: String): PersistedEditTurn? {
        return tx {
            getXdTurn(sessionId, turnId)?.toPersistedEditTurn()
        }
    }

    override fun updateRating(sessionId: String, turnId: String, rating: Int) {
        tx {
            getXdTurn(sessionId, turnId)?.also { xdTurn ->
                xdTurn.rating = rating
            }
        }
    }

    /**
     * A soft delete only stamps deletedAt. The turn stays linked, and restoreTurn undoes it by
     * clearing the field to null.
     */
    override fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant) {
        tx {
            getXdTurn(sessionId, turnId)?.also {
                it.deletedAt = deletedAt.toEpochMilliseconds()
            }
        }
    }

    override fun restoreTurn(sessionId: String, turnId: String) {
        tx {
            getXdTurn(sessionId, turnId)?.also {
                it.deletedAt = null
            }
        }
    }

    /**
     * The turn is found by both ids before it is unlinked from its session's turns, so a matching
     * turn id under another session is left untouched.
     */
    override fun deleteTurn(sessionId: String, turnId: String) {
        tx {
            getXdTurn(sessionId, turnId)?.let { xdTurn ->
                getXdSession(sessionId)?.turns?.remove(xdTurn)
            }
        }
    }

    /**
     * Both conditions must hold. The same turn id stored under a different session is therefore
     * not returned.
     */
    private fun getXdTurn(sessionId: String, turnId: String): XdEditTurn? {
        return XdEditTurn.query(
            (XdEditTurn::id eq turnId) and (XdEditTurn::sessionId eq sessionId)
        ).firstOrNull()
    }

    override fun createWorkingSetItem(
        sessionId: String,
        item: PersistedWorkingSetItem
    ) {
        tx {
            // As with createTurn, the item is converted and added only when the session exists.
            getXdSession(sessionId)?.workingSetItem?.add(item.toXdWorkingSetItem())
        }
    }

    override fun getWorkingSetItem(sessionId: String, file: String): PersistedWorkingSetItem? {
        return tx {
            getXdWorkingSetItem(sessionId, file)?.toPersistedWorkingSetItem()
        }
    }

    override fun updateWorkingSetItem(
        sessionId: String,
        file: String,
        itemState: PersistedWorkingSetItemState
    ) {
        tx {
            // The state goes through serialize() before storage, and getWorkingSetItem relies on
            // the entity conversion to read it back.
            getXdWorkingSetItem(sessionId, file)?.also { xdItem ->
                xdItem.state = itemState.serialize()
            }
        }
    }

    override fun deleteWorkingSetItem(sessionId: String, file: String) {
        tx {
            getXdWorkingSetItem(sessionId, file)?.let { xdItem ->
                getXdSession(sessionId)?.workingSetItem?.remove(xdItem)
            }
        }
    }

    /**
     * Searches only within the session's own working-set link and matches on file. A missing
     * session or link gives null, and duplicate files yield the first match.
     */
    private fun getXdWorkingSetItem(sessionId: String, file: String): XdWorkingSetItem? {
        val xdSession = getXdSession(sessionId) ?: return null
        return xdSession.workingSetItem?.query(
            XdWorkingSetItem::file eq file
        )?.firstOrNull()
    }

    override fun dispose() {
        // store is null when initialization failed, and the safe call then skips closing.
        store?.close()
    }

    private fun initStore(): TransientEntityStore? {
        return try {
            // Blocks the constructing thread on the service's coroutine context until the path is
            // produced. A null path is turned into an exception and handled by the catch below.
            val persistencePath = runBlocking(coroutineScope.coroutineContext) {
                project.persistencePath()
            } ?: throw RuntimeException("failed to get persistence path")
            // Entity types must be registered before the store is created, because initMetaData
            // reads the registered hierarchy.
            XdModel.registerNodes(
                XdEditSession,
                XdEditTurn,
                XdEditMessage,
                XdEditedDocument,
                XdWorkingSetItem,
                XdClient
            )
            // The store lives in the project's persistence directory under a fixed name.
            createTransientEntityStore(persistencePath.toFile(), ENTITY_STORE_NAME)
                .also {
                    initMetaData(XdModel.hierarchy, it)
                }
        } catch (ex: Throwable) {
            // Any Throwable, including the missing-path case, is logged at info level and leaves
            // the service running without a store.
            log.info("failed to initialize xodus store with exception: $ex")
            null
        }
    }

    /**
     * Passes its arguments straight to the store's tx. Transactions are writable by default. The
     * result is null both when the block returns null and when the store is absent or the block
     * throws, so callers cannot tell these cases apart.
     */
    private fun <T> tx(
        readonly: Boolean = false,
        queryCancellingPolicy: QueryCancellingPolicy? = null,
        isNew: Boolean = false,
        block: (TransientStoreSession) -> T
    ): T? {
        return try {
            store?.tx(readonly, queryCancellingPolicy, isNew, block)
        } catch (ex: Throwable) {
            log.info("transaction failed with exception: $ex")
            null
        }
    }

    companion object {

        /**
         * Changing this name opens a different store, so sessions saved under the old name would
         * no longer be found.
         */
        private const val ENTITY_STORE_NAME = "copilot-edit"
    }
}
