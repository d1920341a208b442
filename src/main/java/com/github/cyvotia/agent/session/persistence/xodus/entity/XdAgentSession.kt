package com.github.cyvotia.agent.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy

/**
 * Deleting a session also deletes its turns and working-set items, because both links use the
 * CASCADE policy. The id is trimmed on set, so ids that differ only in surrounding whitespace
 * collide on the unique check.
 */
class XdAgentSession(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdAgentSession>()

    /** Unique identifier of the session */
    var id: String by xdRequiredStringProp(unique = true, trimmed = true)

    /** Display name of the session */
    var name: String by xdRequiredStringProp()

    /** Source of the session name */
    var nameSource: String by xdRequiredStringProp()

    /** User who owns this session */
    var user: String by xdRequiredStringProp()

    /** Timestamps */
    var createdAt: Long by xdRequiredLongProp()
    /**
     * Required like createdAt, so each must be assigned before the transaction commits, or the
     * commit fails.
     */
    var activeAt: Long by xdRequiredLongProp()
    var modifiedAt: Long by xdRequiredLongProp()

    /** Pending input text (null if no pending input) */
    var input: String? by xdStringProp(trimmed = true)

    /** One-to-many relationship with turns - turns belong to this session */
    val turns by xdLink0_N(
        XdAgentTurn,
        onDelete = OnDeletePolicy.CASCADE,
    )

    /** One-to-many relationship with WorkingSetItem - items belong to this session */
    val workingSetItem by xdLink0_N(
        XdAgentWorkingSetItem,
        onDelete = OnDeletePolicy.CASCADE,
    )

    /** Welcome message setting */
    var welcomeMessageSetting: String? by xdStringProp()
}
