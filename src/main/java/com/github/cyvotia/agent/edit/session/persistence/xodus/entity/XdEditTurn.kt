/*
 * Xodus DNQ entity for one turn of an edit session, pairing a request message and a response
 * message with timestamps and a rating.
 */
package com.github.cyvotia.agent.edit.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy

class XdEditTurn(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdEditTurn>()

    /**
     * Unlike sessionId, the id is not required by the store.
     */
    var id by xdStringProp()
    var sessionId by xdRequiredStringProp()
    var createdAt by xdRequiredLongProp()
    /**
     * Null when no deletion time is recorded.
     */
    var deletedAt by xdNullableLongProp()
    /**
     * Both links are required and cascade, so deleting the turn also deletes its request and
     * response messages.
     */
    var request by xdLink1(XdEditMessage, onDelete = OnDeletePolicy.CASCADE)
    var response by xdLink1(XdEditMessage, onDelete = OnDeletePolicy.CASCADE)
    var rating by xdRequiredIntProp()
}
