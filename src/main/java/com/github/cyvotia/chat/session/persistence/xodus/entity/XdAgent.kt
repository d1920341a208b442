/*
 * Stores an agent definition as a DNQ entity whose companion binds it to the thread-local store
 * container.
 */
package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * Xodus entity representing an agent definition.
 */
class XdAgent(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdAgent>()

    /**
     * Required props must be set before commit; only avatarUrl may stay null.
     */
    var slug by xdRequiredStringProp()
    var name by xdRequiredStringProp()
    var description by xdRequiredStringProp()
    var avatarUrl by xdStringProp()
}
