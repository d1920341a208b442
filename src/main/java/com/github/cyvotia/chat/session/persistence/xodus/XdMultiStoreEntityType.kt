package com.github.cyvotia.chat.session.persistence.xodus

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.store.container.ThreadLocalStoreContainer

/**
 * Base entity type for Xodus persistence entities.
 *
 * Binds each entity type to the [ThreadLocalStoreContainer] so the DNQ
 * runtime can resolve the correct [jetbrains.exodus.entitystore.PersistentEntityStore]
 * for the calling thread.
 */
abstract class XdMultiStoreEntityType<T : XdEntity>() : XdNaturalEntityType<T>(container = ThreadLocalStoreContainer)
