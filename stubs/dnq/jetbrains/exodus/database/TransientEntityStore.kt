// Replacement for Xodus-DNQ: the transient entity store, written from the plug-in's call sites; it hands on to the real Xodus PersistentEntityStore.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import kotlinx.dnq.util.XdHierarchyNode

/**
 * A store the plug-in opens with `createTransientEntityStore` and closes with [close]. A
 * [TransientStoreSession] is also a store (the plug-in hands a session on where a store is
 * expected): it stands for the store it belongs to.
 */
abstract class TransientEntityStore internal constructor() {
    internal abstract val persistentStore: PersistentEntityStore

    /** The entity types bound to this store by `initMetaData`. */
    internal abstract var hierarchy: Map<String, XdHierarchyNode>

    /** The session open on the calling thread, or null outside a transaction. */
    internal abstract val currentSession: TransientStoreSession?

    /**
     * Runs [block] in a session. With [isNew] false a session already open on this thread is
     * joined; otherwise a new (read-only if [readonly]) transaction of the persistent store is
     * started, committed when the block returns and aborted when it throws.
     */
    internal abstract fun <T> transactional(
        readonly: Boolean,
        queryCancellingPolicy: QueryCancellingPolicy?,
        isNew: Boolean,
        block: TransientStoreSession.() -> T,
    ): T

    /** Closes the store. */
    abstract fun close()
}
