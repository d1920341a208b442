/*
 * Xodus DNQ entity holding an edited document's url and its full content, both as required strings
 * with no links to other entities.
 */
package com.github.cyvotia.agent.edit.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredStringProp

class XdEditedDocument(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdEditedDocument>()

    var url by xdRequiredStringProp()
    var content by xdRequiredStringProp()
}
