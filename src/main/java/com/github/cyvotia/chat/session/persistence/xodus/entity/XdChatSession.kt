package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.SortOrder
import com.github.cyvotia.chat.session.persistence.isAscending
import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdChatSession(entity: Entity) : XdEntity(entity) {

    companion object : XdMultiStoreEntityType<XdChatSession>() {

        fun userIs(user: String): NodeBase = XdChatSession::user eq user
        fun idIs(sessionId: String): NodeBase = XdChatSession::id eq sessionId

        /**
         * Both the id and the owning user must match, so asking with another user's session id
         * returns null. Since id is unique, at most one session can match.
         */
        fun getSession(userName: String, sessionId: String): XdChatSession? =
            query(idIs(sessionId) and userIs(userName)).firstOrNull()

        /**
         * Fetch sessions for a user.
         *
         * @param userName User that owns the sessions
         * @param sortOrder ASCENDING or DESCENDING by activeAt
         * @param limit Maximum number of sessions to return, null for no limit
         * @return List of matching sessions
         */
        fun getSessions(userName: String, sortOrder: SortOrder = SortOrder.DESCENDING, limit: Int? = null): List<XdChatSession> =
            query(userIs(userName))
                .sortedBy(XdChatSession::activeAt, sortOrder.isAscending())
                .let { query -> limit?.let { query.take(it) } ?: query }
                .toList()

        /**
         * Get a specific turn by user, sessionId, and turnId.
         *
         * @param userName User that owns the session
         * @param sessionId ID of the session containing the turn
         * @param turnId ID of the specific turn to fetch
         * @return The matching turn, or null if none
         */
        fun getTurn(userName: String, sessionId: String, turnId: String): XdTurn? =
            getSession(userName, sessionId)?.turns?.filter { turn ->
                turn.id eq turnId
            }?.firstOrNull()
    }

    /**
     * Unique across sessions and stored trimmed. idIs compares the argument as given, so a lookup
     * with surrounding whitespace finds nothing.
     */
    var id by xdRequiredStringProp(unique = true, trimmed = true)
    var name by xdRequiredStringProp()
    var nameSource by xdRequiredStringProp()
    var projectName by xdRequiredStringProp()
    var user by xdRequiredStringProp()
    var createdAt by xdRequiredLongProp()
    /**
     * getSessions sorts by this value, newest first unless another order is asked for.
     */
    var activeAt by xdRequiredLongProp()
    var modifiedAt by xdRequiredLongProp()
    var client by xdLink1(XdClient, onDelete = OnDeletePolicy.CASCADE)

    /**
     * Optional, unlike the required properties above. Stored trimmed when set.
     */
    var input by xdStringProp(trimmed = true)
    /**
     * Deleting a session also deletes its turns.
     */
    val turns by xdLink0_N(XdTurn, onDelete = OnDeletePolicy.CASCADE)
}
