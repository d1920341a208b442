/*
 * Persists one exchange between user and assistant as a Xodus DNQ entity, holding its session id,
 * timestamps and rating, and linking exactly one request message, exactly one response message and
 * any number of steps. Deleting a turn also deletes all of those linked entities, because each
 * link uses the cascade policy.
 */
package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase

import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * For each request between the user and the assistant.
 */
class XdTurn(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdTurn>() {
        /**
         * Builds a reusable query condition that matches turns whose id equals the given value.
         */
        fun idIs(id: String): NodeBase = XdTurn::id eq id

        /**
         * Runs that condition and returns the first matching turn, or null when none matches.
         */
        fun getTurn(id: String) = query(idIs(id)).firstOrNull()
    }

    var id by xdStringProp()

    var sessionId by xdRequiredStringProp()

    var createdAt by xdRequiredLongProp()

    /**
     * Nullable, unlike the required createdAt.
     */
    var deletedAt by xdNullableLongProp()

    /**
     * The content sent to the assistant.
     */
    var request by xdLink1(XdMessage, onDelete = OnDeletePolicy.CASCADE)

    /**
     * The response from the assistant.
     */
    var response by xdLink1(XdMessage, onDelete = OnDeletePolicy.CASCADE)

    /**
     * User rating.
     */
    var rating by xdRequiredLongProp()

    /**
     * Associated steps.
     */
    val steps by xdLink0_N(XdStep, onDelete = OnDeletePolicy.CASCADE)
}
