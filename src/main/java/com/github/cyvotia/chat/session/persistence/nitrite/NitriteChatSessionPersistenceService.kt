/*
 * Implements the chat session store on an embedded Nitrite database that is opened lazily and
 * cached in dbInstance. Every public operation goes through tx. tx takes the lock, gets or reopens
 * the database, runs its body in a new session and transaction, and then commits or rolls back.
 * Sessions are stored without their turns. The turns live in their own repository, keyed by
 * sessionId, and are attached again when a session is read. Whole records are replaced by removing
 * them by id and inserting them anew, while single fields change through the update helper.
 */
package com.github.cyvotia.chat.session.persistence.nitrite

import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.PersistedChatSession
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.PersistedTurn
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.chat.session.persistence.isAscending
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtChatSession
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtSelectedModel
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtTurn
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toNtChatSession
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toNtChatSessionName
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toNtTurn
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toPersistedChatSession
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toPersistedTurn
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionName
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioPathUtil
import kotlinx.datetime.Instant
import org.dizitart.kno2.KNO2JacksonMapper
import org.dizitart.no2.Nitrite
import org.dizitart.no2.collection.FindOptions
import org.dizitart.no2.common.module.NitriteModule
import org.dizitart.no2.filters.Filter
import org.dizitart.no2.filters.FluentFilter.where
import org.dizitart.no2.mvstore.MVStoreModule
import org.dizitart.no2.transaction.Transaction

/**
 * The Nitrite store of the legacy chat sessions of one project, in
 * `<base>/<product>/chat-sessions/<projectId>/copilot-chat-sessions-nitrite.db`. Sessions, turns and
 * the selected model per scope are kept in separate repositories; turns point at their session.
 *
 * Every call runs under one lock in a transaction. When the store cannot be opened (no persistence
 * path yet), reads return nothing and writes are dropped, and the next call tries to open it again.
 */
@Service(Service.Level.PROJECT)
class NitriteChatSessionPersistenceService(private val project: Project) : ChatSessionPersistenceService, Disposable {
    private val log = GitHubLogger(NitriteChatSessionPersistenceService::class.java)
    /**
     * Guards dbInstance and serialises every transaction and dispose, so only one call uses the
     * database handle at a time.
     */
    private val lock = Any()
    /**
     * Null until the first successful open and again after dispose. A closed instance is treated
     * as if none were cached.
     */
    private var dbInstance: Nitrite? = null

    private fun getDb(): Nitrite? {
        // The cached instance is reused only while it is open, so a call after dispose, or after
        // any close, opens a new one.
        dbInstance?.takeIf { !it.isClosed }?.let { return it }
        return try {
            // A null path is turned into an exception, so the catch below handles it the same way
            // as a failed open.
            val directory = com.github.cyvotia.chat.session.persistence.Project(project).persistencePath(create = true)
                ?: throw RuntimeException("failed to get persistence path")
            val storeModule = MVStoreModule.withConfig()
                .filePath(NioPathUtil.toCanonicalPath(directory.resolve(DB_NAME)))
                .build()
            Nitrite.builder()
                .loadModule(storeModule)
                .loadModule(NitriteModule.module(KNO2JacksonMapper()))
                .openOrCreate()
                .also { db ->
                    // A transaction opens only repositories that exist, so they are created here.
                    db.getRepository(NtChatSession::class.java)
                    db.getRepository(NtTurn::class.java)
                    db.getRepository(NtSelectedModel::class.java)
                    // Cached only once the open and repository creation have succeeded, so after a
                    // failure the next call tries again.
                    dbInstance = db
                }
        } catch (e: Exception) {
            // The failure is logged at info level and returned as null, and callers then fall back
            // to their empty results.
            log.info("failed to initialize nitrite chat store with exception: $e")
            null
        }
    }

    /**
     * Runs [block] in a transaction; an exception rolls it back and yields null.
     */
    private fun <T> tx(block: Transaction.() -> T?): T? = synchronized(lock) {
        // Without a database, block is never run and the call yields null.
        val db = getDb() ?: return@synchronized null
        db.createSession().use { dbSession ->
            dbSession.beginTransaction().use { tx ->
                try {
                    // The commit runs only if block returns normally, and a null result from block
                    // is still committed.
                    block(tx).also { tx.commit() }
                } catch (e: Exception) {
                    // An exception from block or from the commit rolls the transaction back and is
                    // logged and swallowed. Writers get no signal, and readers get the same null
                    // as from an empty store.
                    tx.rollback()
                    log.warn("Transaction failed with exception", e)
                    null
                }
            }
        }
    }

    /**
     * Loads every entity that matches filter, lets block change it and writes each one back. With
     * no match, nothing is written.
     */
    private inline fun <reified T : Any> Transaction.update(filter: Filter, block: (T) -> Unit) {
        getRepository(T::class.java)?.let { repo ->
            repo.find(filter)?.forEach { entity ->
                block(entity)
                repo.update(entity)
            }
        }
    }

    private fun sessionFilter(sessionId: String) = where(NtChatSession::id.name).eq(sessionId)

    private fun turnFilter(turnId: String) = where(NtTurn::id.name).eq(turnId)

    private fun turnsOfSession(sessionId: String) = where(NtTurn::sessionId.name).eq(sessionId)

    /**
     * Creates the session or replaces a stored one with the same id, turns included.
     */
    override fun persistSession(session: PersistedChatSession) {
        // The converted session still carries its turns. A second entity is built from the same
        // fields but without them, so the turns are not stored inside the session document.
        val withTurns = session.toNtChatSession()
        val ntSession = NtChatSession(
            withTurns.id, withTurns.name, withTurns.projectName, withTurns.user, withTurns.createdAt,
            withTurns.activeAt, withTurns.modifiedAt, withTurns.client, withTurns.input,
        )
        tx {
            // Removing and then inserting replaces any record with this id. Both steps share one
            // transaction, so a failed insert also undoes the removal.
            getRepository(NtChatSession::class.java)?.let { repo ->
                repo.remove(sessionFilter(session.id))
                repo.insert(ntSession)
            }
            getRepository(NtTurn::class.java)?.let { repo ->
                repo.remove(turnsOfSession(session.id))
                withTurns.turns.forEach { repo.insert(it) }
            }
        }
    }

    override fun updateSelectedModel(scope: ModelScope, model: String) {
        tx {
            getRepository(NtSelectedModel::class.java)?.let { repo ->
                repo.remove(where(NtSelectedModel::scope.name).eq(scope.name))
                repo.insert(NtSelectedModel(scope.name, model))
            }
        }
    }

    override fun getSelectedModel(scope: ModelScope): String? = tx {
        getRepository(NtSelectedModel::class.java)
            ?.find(where(NtSelectedModel::scope.name).eq(scope.name))
            ?.firstOrNull()
            ?.modelName
    }

    /**
     * A null from tx, caused by no database or a failed read, becomes an empty map.
     */
    override fun getAllSelectedModels(): Map<ModelScope, String> = tx {
        getRepository(NtSelectedModel::class.java)?.find()?.mapNotNull { entity ->
            val scope = ModelScope.entries.firstOrNull { it.name == entity.scope } ?: return@mapNotNull null
            val model = entity.modelName ?: return@mapNotNull null
            scope to model
        }?.toMap()
    } ?: emptyMap()

    override fun getSession(sessionId: String): PersistedChatSession? = tx {
        // The turns are read inside the same transaction as the session.
        getRepository(NtChatSession::class.java)?.find(sessionFilter(sessionId))?.firstOrNull()?.let { session ->
            session.toPersistedChatSession(turnsOf(this, sessionId))
        }
    }

    override fun getSessions(sortOrder: SortOrder, limit: Int?): List<PersistedChatSession> = tx {
        getRepository(NtChatSession::class.java)?.let { repo ->
            val order = if (sortOrder.isAscending()) {
                org.dizitart.no2.common.SortOrder.Ascending
            } else {
                org.dizitart.no2.common.SortOrder.Descending
            }
            // Sorted by activeAt, not modifiedAt, and limit is applied only when one is given.
            val options = FindOptions.orderBy(NtChatSession::activeAt.name, order)
            limit?.let { options.limit(it) }
            // Sessions without an id are dropped, because their turns cannot be looked up.
            repo.find(Filter.ALL, options)?.toList()?.mapNotNull { session ->
                session.id?.let { id -> session.toPersistedChatSession(turnsOf(this, id)) }
            }
        }
    } ?: emptyList()

    /**
     * The session's turns in creation order.
     */
    private fun turnsOf(db: Transaction, sessionId: String): List<NtTurn> =
        db.getRepository(NtTurn::class.java)?.find(turnsOfSession(sessionId))?.toList()
            ?.sortedBy { it.createdAt ?: 0L }
            ?: emptyList()

    override fun updateActiveAt(sessionId: String, activeAt: Instant) {
        // Changes every session that matches the id. An unknown id changes nothing and raises no
        // error.
        tx { update<NtChatSession>(sessionFilter(sessionId)) { it.activeAt = activeAt.toEpochMilliseconds() } }
    }

    override fun updateModifiedAt(sessionId: String, modifiedAt: Instant) {
        tx { update<NtChatSession>(sessionFilter(sessionId)) { it.modifiedAt = modifiedAt.toEpochMilliseconds() } }
    }

    override fun renameSession(sessionId: String, newName: String, source: PersistedChatSessionNameSource) {
        val name = PersistedChatSessionName(newName, source).toNtChatSessionName()
        tx { update<NtChatSession>(sessionFilter(sessionId)) { it.name = name } }
    }

    override fun getTurn(turnId: String): PersistedTurn? = tx {
        getRepository(NtTurn::class.java)?.find(turnFilter(turnId))?.firstOrNull()?.toPersistedTurn()
    }

    /**
     * Creates the turn or replaces a stored one with the same id.
     */
    override fun persistTurn(turn: PersistedTurn) {
        val ntTurn = turn.toNtTurn()
        tx {
            // Only a turn that has an id replaces an earlier stored copy; a turn without an id is
            // simply inserted.
            getRepository(NtTurn::class.java)?.let { repo ->
                turn.id?.let { repo.remove(turnFilter(it)) }
                repo.insert(ntTurn)
            }
        }
    }

    override fun updateRating(turnId: String, rating: Int) {
        tx { update<NtTurn>(turnFilter(turnId)) { it.rating = rating } }
    }

    override fun updateInput(sessionId: String, input: String?) {
        tx { update<NtChatSession>(sessionFilter(sessionId)) { it.input = input } }
    }

    override fun deleteSession(sessionId: String) {
        tx {
            // The session and its turns are removed in one transaction, so a failure leaves both
            // in place.
            getRepository(NtChatSession::class.java)?.remove(sessionFilter(sessionId))
            getRepository(NtTurn::class.java)?.remove(turnsOfSession(sessionId))
        }
    }

    override fun deleteAllSessions() {
        tx {
            // Clears the session and turn repositories, while the selected models are kept.
            getRepository(NtChatSession::class.java)?.remove(Filter.ALL)
            getRepository(NtTurn::class.java)?.remove(Filter.ALL)
        }
    }

    override fun deleteTurn(turnId: String) {
        tx { getRepository(NtTurn::class.java)?.remove(turnFilter(turnId)) }
    }

    override fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant) {
        // Matches on both ids, so a turn id that belongs to another session is left alone. The
        // turn stays stored, with deletedAt set.
        val filter = turnFilter(turnId).and(turnsOfSession(sessionId))
        tx { update<NtTurn>(filter) { it.deletedAt = deletedAt.toEpochMilliseconds() } }
    }

    override fun dispose() {
        // Takes the lock, so dispose waits for a running transaction. A later tx call would reopen
        // the database through getDb.
        synchronized(lock) {
            dbInstance?.let { if (!it.isClosed) it.close() }
            dbInstance = null
        }
    }

    private companion object {
        /**
         * The file name inside the project's persistence directory.
         */
        const val DB_NAME = "copilot-chat-sessions-nitrite.db"
    }
}
