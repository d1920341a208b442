/*
 * Maps one agent turn onto a Xodus DNQ entity, tying a required request and response message to a
 * session id, a creation time, an optional deletion time and a rating.
 */
package com.github.cyvotia.agent.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdAgentTurn(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdAgentTurn>()

    var id: String? by xdStringProp()
    var sessionId: String by xdRequiredStringProp()
    var createdAt: Long by xdRequiredLongProp()
    var deletedAt: Long? by xdNullableLongProp()

    /**
     * Both links need exactly one message, and deleting the turn deletes its linked messages too.
     */
    var request: XdAgentMessage by xdLink1(XdAgentMessage, onDelete = OnDeletePolicy.CASCADE)
    var response: XdAgentMessage by xdLink1(XdAgentMessage, onDelete = OnDeletePolicy.CASCADE)

    var rating: Int by xdRequiredIntProp()
}
