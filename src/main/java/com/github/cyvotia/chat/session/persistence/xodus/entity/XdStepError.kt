package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdStringProp

/**
 * Error details captured for a failed [XdStep].
 *
 * @property message Error message from the step execution.
 */
class XdStepError(entity: Entity) : XdEntity(entity) {
    /**
     * Nullable, so an error entity can exist without any message text.
     */
    var message by xdStringProp()

    companion object : XdMultiStoreEntityType<XdStepError>()
}
