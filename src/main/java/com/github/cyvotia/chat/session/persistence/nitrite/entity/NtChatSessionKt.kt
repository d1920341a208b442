/*
 * Converts chat sessions and their names between the persistence model and the Nitrite entities.
 * Writing always succeeds and carries the turns along. Reading returns null when any required
 * field is missing, and it takes the turns as a separate argument.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.PersistedChatSession
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionName
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import kotlinx.datetime.Instant

/**
 * Instants become epoch milliseconds, so any sub-millisecond precision is lost on a round trip.
 * The name is built inline, the same way toNtChatSessionName builds it.
 */
fun PersistedChatSession.toNtChatSession(): NtChatSessionWithTurn {
    return NtChatSessionWithTurn(
        id = this.id,
        name = NtChatSessionName(
            name = this.name.value,
            source = this.name.source.value
        ),
        projectName = this.projectName,
        user = this.user,
        createdAt = this.createdAt.toEpochMilliseconds(),
        activeAt = this.activeAt.toEpochMilliseconds(),
        modifiedAt = this.modifiedAt.toEpochMilliseconds(),
        client = this.client.toNtClient(),
        input = this.input,
        turns = this.turns.map { it.toNtTurn() }
    )
}

/**
 * Each early return makes the whole session null, so a record with a missing createdAt is dropped
 * entirely. Input may stay null, and turns whose conversion yields null are skipped by mapNotNull.
 */
fun NtChatSession.toPersistedChatSession(turns: List<NtTurn>): PersistedChatSession? {
    return PersistedChatSession(
        id = this.id ?: return null,
        name = this.name?.toPersistedChatSessionName() ?: return null,
        projectName = this.projectName ?: return null,
        user = this.user ?: return null,
        createdAt = Instant.fromEpochMilliseconds(this.createdAt ?: return null),
        activeAt = Instant.fromEpochMilliseconds(this.activeAt ?: return null),
        modifiedAt = Instant.fromEpochMilliseconds(this.modifiedAt ?: return null),
        client = this.client?.toClient() ?: return null,
        input = this.input,
        turns = turns.mapNotNull { it.toPersistedTurn() }
    )
}

/**
 * The source is stored as its string value, the form that toPersistedChatSessionName parses back.
 */
fun PersistedChatSessionName.toNtChatSessionName(): NtChatSessionName {
    return NtChatSessionName(
        name = this.value,
        source = this.source.value
    )
}

/**
 * A null name or source gives null. A source string for which fromString yields null falls back to
 * USER instead of failing.
 */
fun NtChatSessionName.toPersistedChatSessionName(): PersistedChatSessionName? {
    return PersistedChatSessionName(
        value = this.name ?: return null,
        source = PersistedChatSessionNameSource.fromString(this.source ?: return null) ?: PersistedChatSessionNameSource.USER
    )
}
