/*
 * Converts edit sessions in both directions between the persisted model and Xodus DNQ entities.
 * Reading flattens the entity and its child turns and working-set items into plain values, and
 * turns epoch-millisecond timestamps into instants. Writing creates a new session entity plus new
 * child entities for every turn and working-set item. Creating entities through new needs an open
 * DNQ transaction, so the writer must run inside one.
 */
package com.github.cyvotia.agent.edit.session.persistence.xodus.entity

import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSession
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSessionName
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSessionNameSource
import com.github.cyvotia.chat.session.persistence.xodus.toClient
import com.github.cyvotia.chat.session.persistence.xodus.toInstant
import com.github.cyvotia.chat.session.persistence.xodus.toXdClient
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList

/**
 * A missing or unrecognised name source falls back to COPILOT. Turns and working-set items come
 * back in ascending createdAt order rather than store order. Working-set items whose conversion
 * yields null are dropped, and toSet removes equal duplicates.
 */
fun XdEditSession.toPersistedEditSession() = PersistedEditSession(
    id,
    PersistedEditSessionName(
        name,
        PersistedEditSessionNameSource.fromString(nameSource) ?: PersistedEditSessionNameSource.COPILOT
    ),
    projectName,
    user,
    createdAt.toInstant(),
    activeAt.toInstant(),
    modifiedAt.toInstant(),
    client.toClient(),
    input,
    turns.sortedBy(XdEditTurn::createdAt).toList().map { it.toPersistedEditTurn() },
    workingSetItem
        .sortedBy(XdWorkingSetItem::createdAt)
        .toList()
        .mapNotNull { it.toPersistedWorkingSetItem() }
        .toSet()
)

/**
 * Always creates fresh entities rather than looking up an existing session with the same id.
 * Instants are stored as epoch milliseconds, so any sub-millisecond precision is lost.
 */
fun PersistedEditSession.toXdEditSession() = XdEditSession.new {
    id = this@toXdEditSession.id
    name = this@toXdEditSession.name.value
    nameSource = this@toXdEditSession.name.source.value
    projectName = this@toXdEditSession.projectName
    user = this@toXdEditSession.user
    createdAt = this@toXdEditSession.createdAt.toEpochMilliseconds()
    activeAt = this@toXdEditSession.activeAt.toEpochMilliseconds()
    modifiedAt = this@toXdEditSession.modifiedAt.toEpochMilliseconds()
    client = this@toXdEditSession.client.toXdClient()
    input = this@toXdEditSession.input

    // The set's iteration order only affects insertion order, because reads re-sort the items by
    // createdAt.
    this@toXdEditSession.workingSet.forEach {
        workingSetItem.add(it.toXdWorkingSetItem())
    }

    this@toXdEditSession.turns.forEach { turn -> turns.add(turn.toXdTurn()) }
}
