package com.github.cyvotia.agent.session.persistence.nitrite.entity

import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtAgent
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtConfirmationRequest
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtConfirmationResponse
import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtNotification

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
