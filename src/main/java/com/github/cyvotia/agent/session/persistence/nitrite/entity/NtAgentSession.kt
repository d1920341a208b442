/*
 * Converts agent sessions between a Nitrite entity, whose fields are nullable and mutable, and the
 * PersistedAgentSession domain type. toNtAgentSession flattens the domain session for storage: the
 * name becomes a value plus a source string, and each Instant becomes epoch milliseconds.
 * asPersistedAgentSession wraps an entity in a live view, and some of its setters write straight
 * back into that entity. toPersistedAgentSession builds a detached copy instead, and returns null
 * when a required field is missing.
 */
package com.github.cyvotia.agent.session.persistence.nitrite.entity

import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id
import com.github.cyvotia.agent.session.persistence.PersistedAgentSession
import com.github.cyvotia.agent.session.persistence.PersistedAgentSessionData
import com.github.cyvotia.agent.session.persistence.PersistedAgentSessionName
import com.github.cyvotia.agent.session.persistence.PersistedAgentSessionNameSource
import com.github.cyvotia.agent.session.persistence.PersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItem
import kotlinx.datetime.Instant

/**
 * Timestamps are stored as epoch milliseconds. Every field has a default, so the class can be
 * constructed with no arguments.
 */
@Entity
data class NtAgentSession(
    @Id var id: String? = null,
    var name: NtAgentSessionName? = null,
    var user: String? = null,
    var createdAt: Long? = null,
    var activeAt: Long? = null,
    var modifiedAt: Long? = null,
    var input: String? = null,

    var turns: List<NtAgentTurn> = emptyList(),
    var workingSet: List<NtAgentWorkingSetItem> = emptyList(),
    var welcomeMessageSetting: String? = null,
)

/**
 * The session id is passed to each working-set item conversion, so every stored item carries the
 * id of the session that owns it.
 */
fun PersistedAgentSession.toNtAgentSession() =
    NtAgentSession(
        this.id,
        this.name.let { name ->
            NtAgentSessionName(name.value, name.source.value)
        },
        this.user,
        this.createdAt.toEpochMilliseconds(),
        this.activeAt.toEpochMilliseconds(),
        this.modifiedAt.toEpochMilliseconds(),
        this.input,
        this.turns.map { turn -> turn.toNtAgentTurn() },
        this.workingSet.map { item -> item.toNtAgentWorkingSetItem(this.id) },
        this.welcomeMessageSetting,
    )

/**
 * The name, activeAt, modifiedAt, turns, workingSet and welcomeMessageSetting getters read the
 * entity again on each access. id, user, createdAt and input are copied once when the view is
 * created.
 */
fun NtAgentSession.asPersistedAgentSession() =
    object : PersistedAgentSession {
        // A missing id or user becomes an empty string, and a missing timestamp becomes epoch
        // millisecond 0.
        override val id: String = this@asPersistedAgentSession.id ?: ""
        override val user: String = this@asPersistedAgentSession.user ?: ""
        override val createdAt: Instant = Instant.fromEpochMilliseconds(
            this@asPersistedAgentSession.createdAt ?: 0L
        )
        // This is a copy, so assigning input changes only this object and leaves the entity
        // unchanged.
        override var input: String? = this@asPersistedAgentSession.input

        override var name: PersistedAgentSessionName
            get() = PersistedAgentSessionName(
                this@asPersistedAgentSession.name?.value ?: "",
                this@asPersistedAgentSession.name?.source?.let {
                    // If the stored source is absent, it defaults to USER.
                    PersistedAgentSessionNameSource.fromString(
                        it
                    )
                } ?: PersistedAgentSessionNameSource.USER,
            )
            set(v) {
                this@asPersistedAgentSession.name = NtAgentSessionName(v.value, v.source.value)
            }

        override var activeAt: Instant
            get() = Instant.fromEpochMilliseconds(this@asPersistedAgentSession.activeAt ?: 0L)
            set(v) {
                this@asPersistedAgentSession.activeAt = v.toEpochMilliseconds()
            }

        override var modifiedAt: Instant
            get() = Instant.fromEpochMilliseconds(this@asPersistedAgentSession.modifiedAt ?: 0L)
            set(v) {
                this@asPersistedAgentSession.modifiedAt = v.toEpochMilliseconds()
            }

        override val turns: List<PersistedAgentTurn>
            get() = this@asPersistedAgentSession.turns.toList().mapNotNull { it.toPersistedAgentTurn() }

        override val workingSet: List<PersistedAgentWorkingSetItem>
            get() = this@asPersistedAgentSession.workingSet.mapNotNull { it.toPersistedAgentWorkingSetItem() }

        override val welcomeMessageSetting: String?
            get() = this@asPersistedAgentSession.welcomeMessageSetting
    }

/**
 * Turns and working-set items come from the parameters, not from the entity's own lists. Calling
 * with the defaults therefore gives empty lists even when the entity holds data.
 */
fun NtAgentSession.toPersistedAgentSession(
    turns: List<NtAgentTurn> = listOf(),
    workingSetItems: List<NtAgentWorkingSetItem> = listOf(),
): PersistedAgentSession? {
    // Returns null if id, name, user or any of the three timestamps is null. A null name value
    // alone becomes an empty string.
    return PersistedAgentSessionData(
        id ?: return null,
        name?.let { name ->
            PersistedAgentSessionName(
                name.value ?: "",
                name.source?.let { PersistedAgentSessionNameSource.fromString(it) } ?: PersistedAgentSessionNameSource.USER
            )
        } ?: return null,
        user ?: return null,
        Instant.fromEpochMilliseconds(createdAt ?: return null),
        Instant.fromEpochMilliseconds(activeAt ?: return null),
        Instant.fromEpochMilliseconds(modifiedAt ?: return null),
        input,
        turns.mapNotNull { it.toPersistedAgentTurn() },
        workingSetItems.mapNotNull { it.toPersistedAgentWorkingSetItem() },
        this.welcomeMessageSetting,
    )
}
