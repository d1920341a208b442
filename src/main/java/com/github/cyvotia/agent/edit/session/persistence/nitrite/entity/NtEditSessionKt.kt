/*
 * Converts an edit session between PersistedEditSession and its Nitrite entity in both directions.
 * Instants become epoch milliseconds, and the name's source enum becomes its string value. The
 * reverse mapping takes turns and working-set items from its parameters, which default to empty,
 * not from the entity's own lists.
 */
@file:JvmName("NtEditSessionKt")

package com.github.cyvotia.agent.edit.session.persistence.nitrite.entity

import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSession
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSessionName
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSessionNameSource
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toClient
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toNtClient
import kotlinx.datetime.Instant

/**
 * Each working-set item is given this session's id while the set is turned into a list.
 */
fun PersistedEditSession.toNtEditSession() = NtEditSession(
    id = id,
    name = NtEditSessionName(name.value, name.source.value),
    projectName = projectName,
    user = user,
    createdAt = createdAt.toEpochMilliseconds(),
    activeAt = activeAt.toEpochMilliseconds(),
    modifiedAt = modifiedAt.toEpochMilliseconds(),
    client = client.toNtClient(),
    input = input,
    turns = turns.map { it.toNtEditTurn() },
    workingSetItems = workingSet.map { it.toNtWorkingSetItem(id) },
)

fun NtEditSession.toPersistedEditSession(
    turns: List<NtEditTurn> = emptyList(),
    workingSetItems: List<NtWorkingSetItem> = emptyList(),
): PersistedEditSession? {
    // A missing id or name yields null instead of a partial session.
    val sessionId = id ?: return null
    val sessionName = name ?: return null
    // When fromString yields null, the source falls back to USER.
    val source = PersistedEditSessionNameSource.fromString(sessionName.source)
        ?: PersistedEditSessionNameSource.USER
    // Each `?: return null` below leaves the whole function with null. Only input may stay null.
    // Turns and items that fail to convert are dropped, and duplicate items collapse in toSet.
    return PersistedEditSession(
        id = sessionId,
        name = PersistedEditSessionName(sessionName.value, source),
        projectName = projectName ?: return null,
        user = user ?: return null,
        createdAt = Instant.fromEpochMilliseconds(createdAt ?: return null),
        activeAt = Instant.fromEpochMilliseconds(activeAt ?: return null),
        modifiedAt = Instant.fromEpochMilliseconds(modifiedAt ?: return null),
        client = client?.toClient() ?: return null,
        input = input,
        turns = turns.mapNotNull { it.toPersistedEditTurn() },
        workingSet = workingSetItems.mapNotNull { it.toPersistedWorkingSetItem() }.toSet(),
    )
}
