/*
 * Converts edit sessions to and from a storable snapshot. Saving keeps the project and user only
 * as name strings, adds the client, and flattens the messages into turns tagged with the session
 * id. Loading needs the live Project and GitHubUser again and rebuilds both history and messages
 * from those same turns.
 */
package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.chat.session.persistence.Client
import kotlinx.datetime.Instant
import com.github.cyvotia.agent.edit.session.EditSession
import com.github.cyvotia.chat.user.GitHubUser
import com.intellij.openapi.project.Project

data class PersistedEditSession(
    val id: String,
    val name: PersistedEditSessionName,
    val projectName: String,
    val user: String,
    val createdAt: Instant,
    val activeAt: Instant,
    val modifiedAt: Instant,
    val client: Client,
    val input: String? = null,
    val turns: List<PersistedEditTurn>,
    val workingSet: Set<PersistedWorkingSetItem>,
)

/**
 * Working set items that convert to null are dropped, so a restored working set can be smaller
 * than the stored one.
 */
fun PersistedEditSession.toEditSession(project: Project, user: GitHubUser): EditSession {
    return EditSession(
        project = project,
        id = id,
        user = user,
        createdAt = createdAt,
        activeAt = activeAt,
        modifiedAt = modifiedAt,
        name = name.toEditSessionName(),
        input = input,
        history = turns.toHistory(),
        workingSet = workingSet.mapNotNull { it.toWorkingSetItem() }.toMutableSet()
    ).apply {
        // Restore the conversation messages from the persisted turns
        messages.addAll(turns.toEditMessages(user))
    }
}

/**
 * Arguments are positional, so their order must match the PersistedEditSession constructor, with
 * input and turns between client and workingSet.
 */
fun EditSession.toPersistedEditSession(project: Project, client: Client): PersistedEditSession {
    return PersistedEditSession(
        id,
        name.toPersistedEditSessionName(),
        project.name,
        user.name,
        createdAt,
        activeAt,
        modifiedAt,
        client,
        input,
        messages.toPersistedEditTurns(id),
        workingSet.map { it.toPersistedWorkingSetItem() }.toSet()
    )
}
