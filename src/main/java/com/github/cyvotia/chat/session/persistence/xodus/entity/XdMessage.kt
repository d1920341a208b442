/*
 * Persists one chat message as a Xodus-DNQ entity, with four required text fields and an error
 * code on the entity itself, plus links to its references, annotations, agent, confirmation
 * request and response, and notifications. Required properties are checked when the transaction
 * flushes, so a message that lacks any of them cannot be saved.
 */
package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdRequiredStringProp

class XdMessage(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdMessage>()

    var user: String by xdRequiredStringProp()
    var type: String by xdRequiredStringProp()
    var status: String by xdRequiredStringProp()
    var content: String by xdRequiredStringProp()
    var errorCode: Int by xdRequiredIntProp()

    /**
     * CASCADE on each of these links means that deleting the message also deletes every entity
     * linked from it.
     */
    val references by xdLink0_N(XdReference, onDelete = OnDeletePolicy.CASCADE)
    val annotations by xdLink0_N(XdAnnotation, onDelete = OnDeletePolicy.CASCADE)
    var agent by xdLink0_1(XdAgent, onDelete = OnDeletePolicy.CASCADE)
    var confirmationResponse by xdLink0_1(XdConfirmationResponse, onDelete = OnDeletePolicy.CASCADE)
    var confirmationRequest by xdLink0_1(XdConfirmationRequest, onDelete = OnDeletePolicy.CASCADE)
    val notifications by xdLink0_N(XdNotification, onDelete = OnDeletePolicy.CASCADE)
}
