/*
 * Immutable snapshot of one chat session: its name, project, user, three Instant timestamps,
 * client and ordered turns, with optional input text that defaults to null.
 */
package com.github.cyvotia.chat.session.persistence

import kotlinx.datetime.Instant

data class PersistedChatSession(
    val id: String,
    val name: PersistedChatSessionName,
    val projectName: String,
    val user: String,
    val createdAt: Instant,
    val activeAt: Instant,
    val modifiedAt: Instant,
    val client: Client,
    val input: String? = null,
    val turns: List<PersistedTurn>,
)
