/*
 * Stores an agent session in a Xodus entity store through DNQ and converts between that entity and
 * the PersistedAgentSession interface. toXdAgentSession builds a new entity from any
 * PersistedAgentSession and links the turn and working-set entities made from its lists.
 * asPersistedAgentSession wraps an existing entity. Its name, activeAt, modifiedAt, turns, working
 * set and welcome setting are read from the entity on each access, and setting name or either
 * timestamp writes back to it. toPersistedAgentSession copies every field into a detached
 * PersistedAgentSessionData instead. Instants are kept as epoch milliseconds.
 */
package com.github.cyvotia.agent.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import com.github.cyvotia.agent.session.persistence.PersistedAgentSession
import com.github.cyvotia.agent.session.persistence.PersistedAgentSessionData
import com.github.cyvotia.agent.session.persistence.PersistedAgentSessionName
import com.github.cyvotia.agent.session.persistence.PersistedAgentSessionNameSource
import com.github.cyvotia.agent.session.persistence.PersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItem
import kotlinx.datetime.Instant
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.toList

/**
 * The id is trimmed on assignment and declared unique, so two sessions whose ids match after
 * trimming cannot both be stored. The cascade policy on both links deletes a session's turns and
 * working-set items along with it.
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
     * Stored as epoch milliseconds, so any sub-millisecond part of an Instant is dropped on write;
     * for example, 1.0000009 s is stored as 1000.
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

/**
 * Mapping function: [PersistedAgentSession] -> [XdAgentSession]
 */
internal fun PersistedAgentSession.toXdAgentSession(): XdAgentSession {
    val persistedSession = this

    // The lists' elements are converted with toXdAgentTurn and toXdAgentWorkingSetItem and added
    // to the new entity's links.
    return XdAgentSession.new {
        id = persistedSession.id
        name = persistedSession.name.value
        // The source is stored as its string value and read back through
        // PersistedAgentSessionNameSource.fromString, so those two must round-trip.
        nameSource = persistedSession.name.source.value
        user = persistedSession.user
        createdAt = persistedSession.createdAt.toEpochMilliseconds()
        activeAt = persistedSession.activeAt.toEpochMilliseconds()
        modifiedAt = persistedSession.modifiedAt.toEpochMilliseconds()
        // The input delegate trims on assignment, so surrounding whitespace is not kept.
        input = persistedSession.input
        turns.addAll(persistedSession.turns.map { it.toXdAgentTurn() })
        workingSetItem.addAll(persistedSession.workingSet.map { it.toXdAgentWorkingSetItem() })
        welcomeMessageSetting = persistedSession.welcomeMessageSetting
    }
}

/**
 * Wrapper to use functions of [PersistedAgentSession] to [XdAgentSession].
 */
internal fun XdAgentSession.asPersistedAgentSession(): PersistedAgentSession {
    val xdSession = this

    return object : PersistedAgentSession {
        /**
         * id, user and createdAt are copied once when the wrapper is built and are read-only here.
         */
        override val id: String = xdSession.id
        override var name: PersistedAgentSessionName
            get() = PersistedAgentSessionName(
                value = xdSession.name,
                source = PersistedAgentSessionNameSource.fromString(xdSession.nameSource)
            )
            set(value) {
                // Writing a name updates both stored columns, the text and its source, so the two
                // stay paired.
                xdSession.name = value.value
                xdSession.nameSource = value.source.value
            }
        override val user: String = xdSession.user
        override val createdAt: Instant = Instant.fromEpochMilliseconds(xdSession.createdAt)
        override var activeAt: Instant
            get() = Instant.fromEpochMilliseconds(xdSession.activeAt)
            set(value) {
                xdSession.activeAt = value.toEpochMilliseconds()
            }
        override var modifiedAt: Instant
            get() = Instant.fromEpochMilliseconds(xdSession.modifiedAt)
            set(value) {
                xdSession.modifiedAt = value.toEpochMilliseconds()
            }
        /**
         * Copied once at wrapping time; assigning it changes only this object's value and does not
         * write to the entity.
         */
        override var input: String? = xdSession.input
        /**
         * Recomputed from the link on every access, so two reads can differ if the entity changed
         * in between.
         */
        override val turns: List<PersistedAgentTurn>
            get() = xdSession.turns.toList().map { it.toPersistedAgentTurn() }
        /**
         * mapNotNull drops any item whose conversion returns null, so this list can be shorter
         * than the stored links.
         */
        override val workingSet: List<PersistedAgentWorkingSetItem>
            get() = xdSession.workingSetItem.toList().mapNotNull { it.toPersistedAgentWorkingSetItem() }
        override val welcomeMessageSetting: String?
            get() = xdSession.welcomeMessageSetting
    }
}

/**
 * Mapping function: [XdAgentSession] -> [PersistedAgentSession]
 */
internal fun XdAgentSession.toPersistedAgentSession(): PersistedAgentSession {
    // Unlike asPersistedAgentSession, this builds an independent snapshot: later entity changes
    // are not seen, and changes to the result are not saved.
    return PersistedAgentSessionData(
        id = this.id,
        name = PersistedAgentSessionName(
            value = this.name,
            source = PersistedAgentSessionNameSource.fromString(this.nameSource)
        ),
        user = this.user,
        createdAt = Instant.fromEpochMilliseconds(this.createdAt),
        activeAt = Instant.fromEpochMilliseconds(this.activeAt),
        modifiedAt = Instant.fromEpochMilliseconds(this.modifiedAt),
        input = this.input,
        turns = this.turns.toList().map { it.toPersistedAgentTurn() },
        workingSet = this.workingSetItem.toList().mapNotNull { it.toPersistedAgentWorkingSetItem() },
        welcomeMessageSetting = this.welcomeMessageSetting
    )
}
