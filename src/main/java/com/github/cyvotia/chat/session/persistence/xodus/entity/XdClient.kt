package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredStringProp

/**
 * Client entity.
 *
 * Each instance holds the editor name, editor version and editor plugin version of a client.
 */
class XdClient(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdClient>()

    /**
     * All three values are required, so a client saved without any of them fails when its
     * transaction is committed.
     */
    var editorName by xdRequiredStringProp()
    var editorVersion by xdRequiredStringProp()
    var editorPluginVersion by xdRequiredStringProp()
}
