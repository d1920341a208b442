/*
 * Specializes XdReference for web search results by adding a required URL string, and its
 * companion serves as the entity type.
 */
package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.xdRequiredStringProp

class XdWebSearchReference(entity: Entity) : XdReference(entity) {
    companion object : XdMultiStoreEntityType<XdWebSearchReference>()

    var url by xdRequiredStringProp()
}
