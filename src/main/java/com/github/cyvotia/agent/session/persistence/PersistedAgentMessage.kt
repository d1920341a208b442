/*
 * Converts agent chat messages between the live CopilotAgentMessage form and the
 * PersistedAgentMessage form stored for a session, in both directions. Message type and status map
 * one to one each way. Nested agents, confirmations and notifications go through their own
 * converters. On save, the ModelId is flattened into three strings: a type tag from getModelType,
 * the model name and the provider name. On load, getModelId rebuilds the id from those strings and
 * falls back to guessModelId when the tag is missing or unknown. Loading also needs the owning
 * turn and a GitHubUser, because the timestamps and turn id come from the turn.
 */
package com.github.cyvotia.agent.session.persistence

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.session.persistence.PersistedAgent
import com.github.cyvotia.chat.session.persistence.PersistedConfirmationRequest
import com.github.cyvotia.chat.session.persistence.PersistedConfirmationResponse
import com.github.cyvotia.chat.session.persistence.PersistedNotification
import kotlinx.datetime.Instant
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageStatus
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.chat.session.persistence.toChatNotification
import com.github.cyvotia.chat.session.persistence.toConfirmationRequest
import com.github.cyvotia.chat.session.persistence.toConfirmationResponse
import com.github.cyvotia.chat.session.persistence.toPersistedAgent
import com.github.cyvotia.chat.session.persistence.toPersistedConfirmationRequest
import com.github.cyvotia.chat.session.persistence.toPersistedConfirmationResponse
import com.github.cyvotia.chat.session.persistence.toPersistedNotification
import com.github.cyvotia.chat.session.persistence.toRemoteAgent
import com.github.cyvotia.chat.user.GitHubUser

/**
 * Stored form of one message. user keeps only a name string, and modelType, model and
 * modelProviderName together encode one ModelId. chatMode is "Agent" when the caller gives none.
 */
data class PersistedAgentMessage(
    val user: String,
    val type: PersistedAgentMessageType,
    val status: PersistedAgentMessageStatus,
    val stringContent: String,
    val contents: Graph<MessageContent>,
    val agent: PersistedAgent? = null,
    val confirmationRequest: PersistedConfirmationRequest? = null,
    val confirmationResponse: PersistedConfirmationResponse? = null,
    val notifications: Set<PersistedNotification> = emptySet(),
    val modelType: String? = null,
    var model: String? = null,
    var modelProviderName: String? = null,
    var modelInformation: ModelInformation? = null,
    val chatMode: String? = "Agent",
    val customChatModeId: String? = null,
    val createdAt: Instant,
    val deletedAt: Instant?
) {
    companion object {
        /**
         * Produces the tag that getModelId reads back on load. A null id, or any ModelId that is
         * neither BYOK nor BuiltIn, yields null, so loading that message goes through guessModelId
         * instead.
         */
        fun getModelType(modelId: ModelId?): String? {
            return when (modelId) {
                is ModelId.BYOK -> "byok"
                is ModelId.BuiltIn -> "builtin"
                else -> null
            }
        }
    }
}

/**
 * The user is supplied by the caller rather than rebuilt from the stored name. createdAt,
 * deletedAt and turnId come from turn, so the message's own stored timestamps are not read here.
 * The stored notification set becomes a mutable list in the set's iteration order.
 */
fun PersistedAgentMessage.toAgentMessage(turn: PersistedAgentTurn, user: GitHubUser) =
    CopilotAgentMessage(
        type = this.type.toAgentMessageType(),

        user = user,
        stringContent = this.stringContent,
        contents = this.contents,
        createdAt = turn.createdAt,
        deletedAt = turn.deletedAt,
        status = this.status.toAgentMessageStatus(),
        turnId = turn.id,
        agent = this.agent?.toRemoteAgent(),
        confirmationRequest = this.confirmationRequest?.toConfirmationRequest(),
        confirmationResponse = this.confirmationResponse?.toConfirmationResponse(),
        notifications = this.notifications.map { it.toChatNotification() }.toMutableList(),
        model = getModelId(this.modelType, this.model, this.modelProviderName),
        modelInformation = this.modelInformation,
        chatMode = this.chatMode,
        customChatModeId = this.customChatModeId
    )

/**
 * This when has no else branch, so as an expression it compiles only while every
 * PersistedAgentMessageType constant is mapped.
 */
fun PersistedAgentMessageType.toAgentMessageType() = when (this) {
    PersistedAgentMessageType.QUERY -> CopilotAgentMessageType.QUERY
    PersistedAgentMessageType.RESPONSE -> CopilotAgentMessageType.RESPONSE
    PersistedAgentMessageType.WELCOME -> CopilotAgentMessageType.WELCOME
}

/**
 * As with the type mapping, a new status constant must be added here before this compiles.
 */
fun PersistedAgentMessageStatus.toAgentMessageStatus() = when (this) {
    PersistedAgentMessageStatus.OK -> CopilotAgentMessageStatus.OK
    PersistedAgentMessageStatus.ERROR -> CopilotAgentMessageStatus.ERROR
    PersistedAgentMessageStatus.FILTERED -> CopilotAgentMessageStatus.FILTERED
    PersistedAgentMessageStatus.CANCELLED -> CopilotAgentMessageStatus.CANCELLED
}

/**
 * Rebuilds the ModelId from the three stored strings. For example, ("byok", "m", null) gives null
 * rather than a built-in id, because BYOK needs both parts. ("builtin", "m", "p") gives
 * BuiltIn("m") and drops the provider.
 */
private fun getModelId(
    modelType: String?,
    model: String?,
    modelProviderName: String?
): ModelId? {
    return when (modelType) {
        "builtin" -> model?.let { ModelId.BuiltIn(it) }
        "byok" -> {
            if (model != null && modelProviderName != null) {
                ModelId.BYOK(model, modelProviderName)
            } else {
                null
            }
        }
        else -> guessModelId(model, modelProviderName)
    }
}

// Without a known model type, a provider name means BYOK, otherwise built-in.
private fun guessModelId(
    model: String?,
    modelProviderName: String?
): ModelId? {
    // Without a model name there is no id, whatever the provider says.
    if (model == null) return null
    if (modelProviderName == null) {
        return ModelId.BuiltIn(model)
    }
    return ModelId.BYOK(model, modelProviderName)
}

/**
 * Inverse of toAgentMessage. Only user.name is kept. Notifications become a set, so equal entries
 * collapse to one and list order is not kept. createdAt and deletedAt are written from the message
 * itself, even though loading takes them from the turn.
 */
fun CopilotAgentMessage.toPersistedAgentMessage() = PersistedAgentMessage(
    user = user.name,
    type = this.type.toPersistedAgentMessageType(),
    status = this.status.toPersistedAgentMessageStatus(),
    stringContent = this.stringContent,
    contents = this.contents,
    agent = this.agent?.toPersistedAgent(),
    confirmationRequest = this.confirmationRequest?.toPersistedConfirmationRequest(),
    confirmationResponse = this.confirmationResponse?.toPersistedConfirmationResponse(),
    notifications = this.notifications.map { it.toPersistedNotification() }.toSet(),
    modelType = PersistedAgentMessage.getModelType(this.model),
    model = this.model?.model,
    modelProviderName = this.model?.providerName,
    modelInformation = this.modelInformation,
    chatMode = this.chatMode,
    customChatModeId = this.customChatModeId,
    createdAt = this.createdAt,
    deletedAt = this.deletedAt
)

/**
 * Exhaustive when with no else, so an unmapped CopilotAgentMessageType constant stops compilation.
 */
fun CopilotAgentMessageType.toPersistedAgentMessageType(): PersistedAgentMessageType =
    when (this) {
        CopilotAgentMessageType.QUERY -> PersistedAgentMessageType.QUERY
        CopilotAgentMessageType.RESPONSE -> PersistedAgentMessageType.RESPONSE
        CopilotAgentMessageType.WELCOME -> PersistedAgentMessageType.WELCOME
    }

/**
 * Mirrors toAgentMessageStatus; the two mappings must stay inverse for a status to survive a save
 * and reload.
 */
fun CopilotAgentMessageStatus.toPersistedAgentMessageStatus(): PersistedAgentMessageStatus =
    when (this) {
        CopilotAgentMessageStatus.OK -> PersistedAgentMessageStatus.OK
        CopilotAgentMessageStatus.ERROR -> PersistedAgentMessageStatus.ERROR
        CopilotAgentMessageStatus.FILTERED -> PersistedAgentMessageStatus.FILTERED
        CopilotAgentMessageStatus.CANCELLED -> PersistedAgentMessageStatus.CANCELLED
    }
