// Replacement for Xodus-DNQ: the session a transactional block runs in, written from the plug-in's call sites; it wraps a real Xodus StoreTransaction.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import jetbrains.exodus.entitystore.StoreTransaction
import kotlinx.dnq.util.XdHierarchyNode

/**
 * One transaction of [store] on the calling thread. Where a store is expected the session stands
 * for [store]: transactions started through it join or nest in the same store.
 */
class TransientStoreSession internal constructor(
    internal val store: TransientEntityStore,
    internal val transaction: StoreTransaction,
) : TransientEntityStore() {
    override val persistentStore: PersistentEntityStore
        get() = store.persistentStore

    override var hierarchy: Map<String, XdHierarchyNode>
        get() = store.hierarchy
        set(value) {
            store.hierarchy = value
        }

    override val currentSession: TransientStoreSession?
        get() = store.currentSession

    override fun <T> transactional(
        readonly: Boolean,
        queryCancellingPolicy: QueryCancellingPolicy?,
        isNew: Boolean,
        block: TransientStoreSession.() -> T,
    ): T = store.transactional(readonly, queryCancellingPolicy, isNew, block)

    /** Closes the store this session belongs to. */
    override fun close() = store.close()
}
