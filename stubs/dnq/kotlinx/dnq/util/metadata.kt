// Replacement for Xodus-DNQ: model meta data helpers, written from the plug-in's call sites; they hand on to the real Xodus store.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/**
 * Binds the entity types of [hierarchy] to [entityStore] and makes sure each has an entity type id
 * in the persistent store.
 */
fun initMetaData(hierarchy: Map<String, XdHierarchyNode>, entityStore: TransientEntityStore) {
    entityStore.hierarchy = LinkedHashMap(hierarchy)
    val persistentStore = entityStore.persistentStore
    if (persistentStore is PersistentEntityStoreImpl) {
        persistentStore.executeInTransaction { txn ->
            hierarchy.keys.forEach { persistentStore.getEntityTypeId(txn as PersistentStoreTransaction, it, true) }
        }
    }
}

/** The name under which this property is stored: the Kotlin property name. */
fun KProperty1<*, *>.getDBName(entityClass: KClass<*>): String = name
