/*
 * Stores one edit message as a database entity, with user, type, status, content and working set
 * kept as required strings and model information optional.
 */
package com.github.cyvotia.agent.edit.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdEditMessage(entity: Entity) : XdEntity(entity) {
    companion object: XdMultiStoreEntityType<XdEditMessage>()

    var user by xdRequiredStringProp(unique = false)
    var type by xdRequiredStringProp(unique = false)
    var status by xdRequiredStringProp(unique = false)
    var content by xdRequiredStringProp(unique = false)
    var workingSet by xdRequiredStringProp(unique = false)
    /**
     * Unlike the other fields this one may be null, so a message without model information can
     * still be saved.
     */
    var modelInformation by xdStringProp()
}
