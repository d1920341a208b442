package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.session.persistence.PersistedMessageType

/**
 * Represents a message within an edit session.
 *
 * This model stores:
 * - user: user ID
 * - type: user or assistant message
 * - status: status of the message
 * - content: the message content
 * - workingSet: persisted working set for user messages
 * - modelInformation: information about the model, if any
 */
data class PersistedEditMessage(
    val user: String,  // User ID
    val type: PersistedMessageType,
    val status: PersistedEditMessageStatus,
    val content: List<PersistedEditMessageContent>,
    val workingSet: List<PersistedEditReference> = emptyList(),
    val modelInformation: ModelInformation?
)
