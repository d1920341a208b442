package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity

/**
 * Sealed base type for persisted references.
 *
 * Subtypes: [XdFileReference] and [XdWebSearchReference].
 */
sealed class XdReference(entity: Entity) : XdEntity(entity) {

    /**
     * Sealed, so every subtype must live in this package and module.
     */
    companion object : XdMultiStoreEntityType<XdReference>()
}
