// Replacement for Xodus-DNQ: the store implementation over a real Xodus PersistentEntityStore, written for the plug-in's call sites.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import jetbrains.exodus.entitystore.StoreTransactionalComputable
import kotlinx.dnq.util.XdHierarchyNode

/** Every transaction is a transaction of [persistentStore]; the open session is kept per thread. */
internal class PersistentBackedEntityStore(
    override val persistentStore: PersistentEntityStore,
    private val onClose: () -> Unit,
) : TransientEntityStore() {
    private val threadSession = ThreadLocal<TransientStoreSession?>()

    @Volatile
    private var open = true

    @Volatile
    override var hierarchy: Map<String, XdHierarchyNode> = emptyMap()

    override val currentSession: TransientStoreSession?
        get() = threadSession.get()

    override fun <T> transactional(
        readonly: Boolean,
        queryCancellingPolicy: QueryCancellingPolicy?,
        isNew: Boolean,
        block: TransientStoreSession.() -> T,
    ): T {
        check(open) { "the entity store is closed" }
        val outer = threadSession.get()
        if (!isNew && outer != null) return outer.block()
        val computable = StoreTransactionalComputable<T> { txn ->
            if (queryCancellingPolicy != null) txn.queryCancellingPolicy = queryCancellingPolicy
            val session = TransientStoreSession(this, txn)
            threadSession.set(session)
            try {
                session.block()
            } finally {
                if (outer == null) threadSession.remove() else threadSession.set(outer)
            }
        }
        return if (readonly) persistentStore.computeInReadonlyTransaction(computable)
        else persistentStore.computeInTransaction(computable)
    }

    /** Closes the persistent store (and its environment when no other store shares it). */
    override fun close() {
        synchronized(this) {
            if (!open) return
            open = false
        }
        try {
            persistentStore.close()
        } finally {
            onClose()
        }
    }
}
