package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredStringProp

/**
 * Represents a persisted notification with a severity and a message.
 */
class XdNotification(entity: Entity) : XdEntity(entity) {
    /**
     * Both properties are required, and each is stored as free text, so no fixed set of severity
     * values is enforced.
     */
    var severity by xdRequiredStringProp()
    var message by xdRequiredStringProp()

    companion object : XdMultiStoreEntityType<XdNotification>()
}
