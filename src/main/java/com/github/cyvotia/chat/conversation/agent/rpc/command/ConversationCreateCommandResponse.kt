package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Response from creating a new conversation, containing the assigned IDs.
 */
data class ConversationCreateCommandResponse(
    @SerializedName("conversationId")
    val conversationId: String,

    @SerializedName("turnId")
    val turnId: String,

    @SerializedName("agentSlug")
    val agentSlug: String?,

    @SerializedName("modelName")
    val modelName: String?,

    @SerializedName("modelProviderName")
    val modelProviderName: String?,

    @SerializedName("billingMultiplier")
    val modelBillingMultiplier: Number?,
)
