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

/**
 * chatMode defaults to "Agent"; deletedAt has no default, so callers pass it even when null. The
 * model fields are var, so changing them after construction changes equals and hashCode.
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
         * Null or any ModelId other than BYOK and BuiltIn yields null, leaving modelType unset.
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
