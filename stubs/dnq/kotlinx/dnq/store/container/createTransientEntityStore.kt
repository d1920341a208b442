// Replacement for Xodus-DNQ: opening a store, written from the plug-in's call sites; it opens a real Xodus environment and PersistentEntityStore.
package kotlinx.dnq.store.container

import jetbrains.exodus.database.PersistentBackedEntityStore
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.exodus.env.Environment
import jetbrains.exodus.env.Environments
import java.io.File

/**
 * Opens the entity store [entityStoreName] in the Xodus environment at [dbFolder]. Stores of
 * different names in one folder share its environment, which is closed with the last of them.
 */
fun createTransientEntityStore(dbFolder: File, entityStoreName: String): TransientEntityStore {
    val key = dbFolder.absoluteFile.normalize().path
    val environment = SharedEnvironments.acquire(key, dbFolder)
    try {
        val persistentStore = PersistentEntityStores.newInstance(environment, entityStoreName)
        return PersistentBackedEntityStore(persistentStore) { SharedEnvironments.release(key) }
    } catch (e: Throwable) {
        SharedEnvironments.release(key)
        throw e
    }
}

private object SharedEnvironments {
    private class Shared(val environment: Environment, var users: Int)

    private val byFolder = HashMap<String, Shared>()

    @Synchronized
    fun acquire(key: String, dbFolder: File): Environment {
        val shared = byFolder[key]?.takeIf { it.environment.isOpen }
            ?: Shared(Environments.newInstance(dbFolder), 0).also { byFolder[key] = it }
        shared.users++
        return shared.environment
    }

    @Synchronized
    fun release(key: String) {
        val shared = byFolder[key] ?: return
        if (--shared.users <= 0) {
            byFolder.remove(key)
            if (shared.environment.isOpen) shared.environment.close()
        }
    }
}
