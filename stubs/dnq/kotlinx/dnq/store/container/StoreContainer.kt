// Replacement for Xodus-DNQ: the container an entity type finds its store in, written from the plug-in's call sites.
package kotlinx.dnq.store.container

import jetbrains.exodus.database.TransientEntityStore

/** Gives an entity type the store its queries and new entities go to. */
interface StoreContainer {
    val store: TransientEntityStore
}
