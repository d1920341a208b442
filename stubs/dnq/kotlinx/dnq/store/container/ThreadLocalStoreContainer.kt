// Replacement for Xodus-DNQ: the thread-local store container, written from the plug-in's call sites.
package kotlinx.dnq.store.container

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.QueryCancellingPolicy

/**
 * Binds a store to the calling thread for the length of [transactional], so entity types created
 * with this container reach the store (and its open session) of the thread that uses them.
 */
object ThreadLocalStoreContainer : StoreContainer {
    private val current = ThreadLocal<TransientEntityStore?>()

    override val store: TransientEntityStore
        get() = current.get() ?: throw IllegalStateException("no entity store is bound to this thread; run inside transactional")

    /**
     * Runs [block] in a transaction of [store] with that store bound to this thread. With [isNew]
     * false a session already open on this thread is joined; [readonly] starts a read-only
     * transaction. The result of the block is returned; an exception aborts the transaction.
     */
    fun <T> transactional(
        store: TransientEntityStore,
        readonly: Boolean = false,
        queryCancellingPolicy: QueryCancellingPolicy? = null,
        isNew: Boolean = false,
        block: TransientStoreSession.() -> T,
    ): T {
        val previous = current.get()
        current.set(store)
        try {
            return store.transactional(readonly, queryCancellingPolicy, isNew, block)
        } finally {
            if (previous == null) current.remove() else current.set(previous)
        }
    }
}
