package com.github.cyvotia.chat.session.persistence.xodus

import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.PersistedChatSession
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.PersistedTurn
import com.github.cyvotia.chat.session.persistence.Project
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAgent
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAnnotation
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAnnotationCitations
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAnnotationDetails
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdChatSession
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdClient
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdConfirmationRequest
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdConfirmationResponse
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdFileReference
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdFileReferenceRange
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdMessage
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdMigration
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdNotification
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdReference
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdSelectedModel
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdStep
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdStepError
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdTurn
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdWebSearchReference
import com.github.cyvotia.chat.session.persistence.xodus.migration.XdStoreMigrationService
import com.github.cyvotia.chat.session.persistence.xodus.migration.migrateReferences
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import kotlinx.datetime.Instant
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.toList
import kotlinx.dnq.store.container.createTransientEntityStore
import kotlinx.dnq.util.XdHierarchyNode
import kotlinx.dnq.util.initMetaData

/**
 * Provides persistence for chat session and turns using Xodus.
 *
 * This service implements the storage layer for chat sessions and their
 * associated turns using the Xodus transient entity store.
 *
 * @param project The project this service is associated with
 * @param user The current user
 * @param log The logger instance used for service logging
 * @param storeMigrationService Service responsible for migrating the Xodus store between versions
 */
class XdChatSessionPersistenceService(
    private val project: Project,
    private val user: String,
    private val log: Logger = DEFAULT_LOGGER,
    private val storeMigrationService: XdStoreMigrationService = DEFAULT_STORE_MIGRATION_SERVICE,
) : ChatSessionPersistenceService {
    // Store the JetBrains XD entity store
    private val store: TransientEntityStore? =
        try {
            // Initialize Xodus store
            val persistencePath =
                project.persistencePath(create = true)
                    ?: throw RuntimeException("failed to get persistence path")

            // Run migration to move the Xodus store (if needed)
            project.oldPersistencePath?.let { oldPersistencePath ->
                storeMigrationService.migrateStore(oldPersistencePath, persistencePath, true)
            }

            // Stores are cached by the canonical path of the persistence directory
            synchronized(storeCache) {
                // Stores are keyed by canonical path, so projects reaching the same directory
                // through different spellings or symbolic links share one store. The lambda runs
                // only on the first request for a path. If it throws, nothing is cached and the
                // next service retries.
                storeCache.computeIfAbsent(persistencePath.toFile().canonicalPath) {
                    // Entities are registered before initMetaData because it reads
                    // XdModel.hierarchy, which holds only the nodes registered so far.
                    registerXdEntities()
                    val entityStore = createTransientEntityStore(persistencePath.toFile(), ENTITY_STORE_NAME)
                    initMetaData(XdModel.hierarchy, entityStore)
                    // Data migrations run before the store enters the cache, so every service
                    // sharing the path gets an already migrated store.
                    runMigrations(entityStore)
                    entityStore
                }.also { storeUsers[it] = (storeUsers[it] ?: 0) + 1 }
            }
        } catch (ex: Throwable) {
            // On any failure, such as a missing persistence path or a failed migration, the store
            // stays null. Every tx call then returns null, so reads yield null, an empty list or
            // an empty map, and writes do nothing.
            log.info("failed to initialize xodus store with exception: $ex")
            null
        }

    // Set once this service has released its share of the store.
    private var disposed = false

    init {
        // The store is released when the project closes.
        project.onClose { this.dispose() }
    }

    /**
     * Updates the activeAt timestamp for the given session.
     */
    override fun updateActiveAt(
        sessionId: String,
        activeAt: Instant,
    ) {
        // Timestamps are stored as epoch milliseconds. An unknown session ID is a no-op.
        tx(readonly = false) { getXdSession(sessionId)?.apply { this.activeAt = activeAt.toEpochMilliseconds() } }
    }

    override fun updateModifiedAt(
        sessionId: String,
        modifiedAt: Instant,
    ) {
        tx(readonly = false) { getXdSession(sessionId)?.apply { this.modifiedAt = modifiedAt.toEpochMilliseconds() } }
    }

    override fun updateRating(
        turnId: String,
        rating: Int,
    ) {
        tx(readonly = false) { getXdTurn(turnId)?.apply { this.rating = rating.toLong() } }
    }

    override fun updateInput(
        sessionId: String,
        input: String?,
    ) {
        tx(readonly = false) { getXdSession(sessionId)?.apply { this.input = input } }
    }

    override fun renameSession(
        sessionId: String,
        newName: String,
        source: PersistedChatSessionNameSource,
    ) {
        tx(readonly = false) {
            getXdSession(sessionId)?.apply {
                name = newName
                // The name source is stored by its value.
                nameSource = source.value
            }
        }
    }

    /**
     * Deletes the chat session with the given ID.
     */
    override fun deleteSession(sessionId: String) {
        tx(readonly = false) {
            getXdSession(sessionId)?.delete()
        }
    }

    override fun deleteAllSessions() {
        // Deletes every XdChatSession in the store, not only those of user.
        tx { XdChatSession.all().toList().forEach { xdChatSession -> xdChatSession.delete() } }
    }

    /**
     * Persist a chat session.
     */
    override fun persistSession(session: PersistedChatSession) {
        // toXdChatSession creates the entity inside the write transaction. Its return value is not
        // used.
        tx(readonly = false) { session.toXdChatSession() }
    }

    /**
     * Retrieves a chat session with the given ID.
     *
     * @return A PersistedChatSession object, or null if not found
     */
    override fun getSession(sessionId: String): PersistedChatSession? =
        tx(readonly = false) { getXdSession(sessionId)?.let { it.toPersistedChatSession() } }

    /**
     * Retrieves a list of all persisted chat session for the logged on user.
     *
     * @return A list of PersistedChatSession objects
     */
    override fun getSessions(
        sortOrder: SortOrder,
        limit: Int?,
    ): List<PersistedChatSession> =
        tx(readonly = false) { getXdSessions(sortOrder, limit).map { it.toPersistedChatSession() } } ?: emptyList()

    /**
     * Retrieves a turn by its ID.
     *
     * @return The turn object if found, null otherwise
     */
    override fun getTurn(turnId: String): PersistedTurn? = tx {
        getXdTurn(turnId)?.let { it.toPersistedTurn() }
    }

    /**
     * Persist a turn and add it to its session.
     */
    override fun persistTurn(turn: PersistedTurn) {
        tx(readonly = false) {
            // If no session with this ID exists for user, no turn entity is created.
            getXdSession(turn.sessionId)?.turns?.add(turn.toXdTurn())
        }
    }

    /**
     * Updates the name of the selected model.
     */
    override fun updateSelectedModel(
        scope: ModelScope,
        model: String,
    ) {
        tx {
            // Reuses the entity for this scope if one exists, otherwise creates one.
            XdSelectedModel.getSelectedModelEntity(scope)?.apply { modelName = model }
                ?: XdSelectedModel.new {
                    // The scope is stored as its toString. getAllSelectedModels reads it back with
                    // ModelScope.valueOf, so the two must agree.
                    this.scope = scope.toString()
                    this.modelName = model
                }
        }
    }

    override fun getSelectedModel(scope: ModelScope): String? = tx { XdSelectedModel.getSelectedModel(scope) }

    override fun getAllSelectedModels(): Map<ModelScope, String> =
        tx(readonly = true) {
            XdSelectedModel.getAllSelectedModels().mapNotNull {
                // valueOf throws on a name that is not a ModelScope constant. That aborts the
                // whole mapping, tx returns null and the caller gets an empty map.
                val scope = it.scope?.let { scope -> ModelScope.valueOf(scope) }
                val model = it.modelName
                // Entries missing either the scope or the model name are skipped.
                if (scope != null && model != null) {
                    scope to model
                } else {
                    null
                }
            }.toMap()
        } ?: emptyMap()

    /**
     * Deletes a specific turn by its ID.
     */
    override fun deleteTurn(turnId: String) {
        // The turn is looked up by its ID alone, without user or session.
        tx(readonly = false) { getXdTurn(turnId)?.delete() }
    }

    /**
     * Soft deletes a specific turn.
     */
    override fun softDeleteTurn(
        sessionId: String,
        turnId: String,
        deletedAt: Instant,
    ) {
        // The turn is kept and only marked with deletedAt in epoch milliseconds. The lookup is
        // limited to this user and session.
        tx(readonly = false) { getXdTurn(sessionId, turnId)?.apply { this.deletedAt = deletedAt.toEpochMilliseconds() } }
    }

    /**
     * Releases the Xodus store connection, closing it once no other service uses it.
     *
     * This method should be called to release resources when the service is no longer needed.
     */
    override fun dispose() {
        val entityStore = store ?: return
        synchronized(storeCache) {
            if (disposed) return
            disposed = true
            val users = (storeUsers[entityStore] ?: 1) - 1
            if (users > 0) {
                storeUsers[entityStore] = users
                return
            }
            storeUsers.remove(entityStore)
            storeCache.values.remove(entityStore)
            entityStore.close()
        }
    }

    /**
     * Register an entity with the model before gaining access to the properties and associations
     */
    private fun registerXdEntities(): List<XdHierarchyNode> =
        XdModel.registerNodes(
            XdMigration,
            XdChatSession,
            XdClient,
            XdTurn,
            XdMessage,
            XdAnnotation,
            XdAnnotationDetails,
            XdAnnotationCitations,
            XdStep,
            XdStepError,
            XdReference,
            XdFileReference,
            XdFileReferenceRange,
            XdWebSearchReference,
            XdAgent,
            XdConfirmationRequest,
            XdConfirmationResponse,
            XdNotification,
            XdSelectedModel,
        )

    private fun runMigrations(entityStore: TransientEntityStore) {
        migrateReferences(entityStore)
    }

    /**
     * Executes a database transaction with exception handling.
     *
     * @param readonly True for read-only transactions, false for write transactions
     * @param queryCancellingPolicy Policy for cancelling queries in long-running operations
     * @param isNew True to force creation of a new transaction
     * @param block The code to execute within the transaction
     * @return Result of the block execution, or null if an exception occurred
     */
    private fun <T> tx(
        readonly: Boolean = false,
        queryCancellingPolicy: QueryCancellingPolicy? = null,
        isNew: Boolean = false,
        block: (TransientStoreSession) -> T,
    ): T? =
        try {
            // With a null store the block is never run and the result is null.
            store?.tx(readonly, queryCancellingPolicy, isNew, block)
        } catch (ex: Throwable) {
            // Exceptions thrown by block are logged and swallowed here too. Callers see null for
            // both a failure and a missing entity.
            log.info("transaction failed with exception: $ex")
            null
        }

    /**
     * Retrieves a list of all persisted chat session for the logged on user.
     *
     * @return A list of XdChatSession objects
     */
    private fun getXdSessions(
        sortOrder: SortOrder = SortOrder.DESCENDING,
        limit: Int? = null,
    ): List<XdChatSession> = XdChatSession.getSessions(user, sortOrder, limit)

    /**
     * Retrieves a chat session with the given ID.
     *
     * @return A XdChatSession object, or null if not found
     */
    private fun getXdSession(sessionId: String) = XdChatSession.getSession(user, sessionId)

    private fun getXdTurn(turnId: String) = XdTurn.getTurn(turnId)

    /**
     * Turn lookup limited to the given user and session. The single-argument overload matches on
     * turn ID only.
     */
    private fun getXdTurn(
        sessionId: String,
        turnId: String,
    ) = XdChatSession.getTurn(user, sessionId, turnId)

    companion object {
        private const val ENTITY_STORE_NAME = "copilot-chat"
        // Shared by every service instance in the process. It is only touched inside
        // synchronized(storeCache).
        private val storeCache = mutableMapOf<String, TransientEntityStore>()
        // Number of services using each cached store. Also only touched inside
        // synchronized(storeCache).
        private val storeUsers = mutableMapOf<TransientEntityStore, Int>()

        private val DEFAULT_LOGGER
            get() = GitHubLogger(XdChatSessionPersistenceService::class.java)

        private val DEFAULT_STORE_MIGRATION_SERVICE
            get() = XdStoreMigrationService()
    }
}
