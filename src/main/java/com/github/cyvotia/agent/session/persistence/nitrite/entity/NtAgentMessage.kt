/*
 * Converts agent chat messages between the domain PersistedAgentMessage and a Nitrite entity whose
 * fields are all nullable or defaulted. Writing turns type and status into their string forms,
 * nested agent, confirmation and notification objects into their Nt counterparts, timestamps into
 * epoch milliseconds, and the contents graph into one serialized string. Reading reverses each
 * step and yields null for records missing a required field. A write followed by a read therefore
 * drops transient contents and any sub-millisecond part of the timestamps.
 */
package com.github.cyvotia.agent.session.persistence.nitrite.entity

import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtAgent
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtConfirmationRequest
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtConfirmationResponse
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtNotification
import com.github.cyvotia.agent.message.serialize.MessageContentSerializer
import com.github.cyvotia.agent.session.persistence.PersistedAgentMessage
import com.github.cyvotia.agent.session.persistence.PersistedAgentMessageStatus
import com.github.cyvotia.agent.session.persistence.PersistedAgentMessageType
import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toNtAgent
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toNtConfirmationRequest
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toNtConfirmationResponse
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toNtNotification
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toPersistedAgent
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toPersistedConfirmationRequest
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toPersistedConfirmationResponse
import com.github.cyvotia.chat.session.persistence.nitrite.entity.toPersistedNotification
import kotlinx.datetime.Instant

/**
 * Nitrite entity representing a persisted agent chat message.
 */
data class NtAgentMessage(
    var user: String? = null,
    var type: String? = null,
    var status: String? = null,
    var stringContent: String? = null,
    val contents: String? = null,
    var agent: NtAgent? = null,
    var confirmationRequest: NtConfirmationRequest? = null,
    var confirmationResponse: NtConfirmationResponse? = null,
    var notifications: Set<NtNotification> = emptySet(),
    var modelType: String? = null,
    var model: String? = null,
    var modelProviderName: String? = null,
    var modelInformation: ModelInformation? = null,
    var chatMode: String? = null,
    var customChatModeId: String? = null,
    var createdAt: Long? = null,
    var deletedAt: Long? = null,
)

/**
 * Only contents whose isTransient() is false are written, each encoded by
 * MessageContentSerializer, so transient message content never reaches storage. createdAt must be
 * set on the domain message, while deletedAt stays null until set; for example, an instant 1.5
 * seconds after the epoch is stored as 1500.
 */
internal fun PersistedAgentMessage.toNtAgentMessage() = NtAgentMessage(
    user = user,
    type = type.str,
    status = status.str,
    stringContent = stringContent,
    contents = contents.serialize(
        { it.isTransient() == false },
        { MessageContentSerializer.serialize(it) },
    ),
    agent = agent?.toNtAgent(),
    confirmationRequest = confirmationRequest?.toNtConfirmationRequest(),
    confirmationResponse = confirmationResponse?.toNtConfirmationResponse(),
    notifications = notifications.map { it.toNtNotification() }.toSet(),
    modelType = modelType,
    model = model,
    modelProviderName = modelProviderName,
    modelInformation = modelInformation,
    chatMode = chatMode,
    customChatModeId = customChatModeId,
    createdAt = createdAt.toEpochMilliseconds(),
    deletedAt = deletedAt?.toEpochMilliseconds(),
)

/**
 * The required fields are user, type, status, stringContent and createdAt; all other fields may be
 * absent and map to null or empty values. Notifications whose conversion returns null are dropped
 * through mapNotNull rather than failing the whole message.
 */
internal fun NtAgentMessage.toPersistedAgentMessage(): PersistedAgentMessage? {
    // Incomplete records are skipped before anything is deserialized
    val user = user ?: return null
    val type = type ?: return null
    val status = status ?: return null
    val stringContent = stringContent ?: return null
    val createdAt = createdAt ?: return null
    // Instant.fromEpochMilliseconds rebuilds timestamps at millisecond precision, matching what
    // toEpochMilliseconds stored; a stored 1500 becomes an instant 1.5 seconds after the epoch.
    return PersistedAgentMessage(
        user = user,
        type = PersistedAgentMessageType.fromString(type),
        status = PersistedAgentMessageStatus.fromString(status),
        stringContent = stringContent,
        contents = Graph.deserialize(contents.orEmpty()) {
            // Each serialized content node is decoded by the same MessageContentSerializer that
            // encoded it on write. A null contents column is passed to Graph.deserialize as an
            // empty string.
            MessageContentSerializer.deserialize(it)
        },
        agent = agent?.toPersistedAgent(),
        confirmationRequest = confirmationRequest?.toPersistedConfirmationRequest(),
        confirmationResponse = confirmationResponse?.toPersistedConfirmationResponse(),
        notifications = notifications.mapNotNull { it.toPersistedNotification() }.toSet(),
        modelType = modelType,
        model = model,
        modelProviderName = modelProviderName,
        modelInformation = modelInformation,
        chatMode = chatMode,
        customChatModeId = customChatModeId,
        createdAt = Instant.fromEpochMilliseconds(createdAt),
        deletedAt = deletedAt?.let { Instant.fromEpochMilliseconds(it) },
    )
}
