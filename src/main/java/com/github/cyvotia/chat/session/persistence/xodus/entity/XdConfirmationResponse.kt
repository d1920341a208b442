package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredStringProp

/**
 * Agent confirmation-response entity.
 *
 * Stores the agent slug, the response [state] and the confirmation data of an agent prompt.
 */
class XdConfirmationResponse(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdConfirmationResponse>()

    var agentSlug by xdRequiredStringProp()
    /**
     * State is a plain string, so the store accepts any value. All three fields must be set before
     * commit.
     */
    var state by xdRequiredStringProp()
    var confirmation by xdRequiredStringProp()
}
