package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredStringProp

/**
 * Agent confirmation-request entity.
 *
 * Stores an agent confirmation prompt: the agent slug, type, title, message and confirmation data.
 */
class XdConfirmationRequest(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdConfirmationRequest>()

    /**
     * Every field is required: the transaction that creates a request must set all five before it
     * commits, or the commit fails.
     */
    var agentSlug by xdRequiredStringProp()
    var type by xdRequiredStringProp()
    var title by xdRequiredStringProp()
    var message by xdRequiredStringProp()
    var confirmation by xdRequiredStringProp()
}
