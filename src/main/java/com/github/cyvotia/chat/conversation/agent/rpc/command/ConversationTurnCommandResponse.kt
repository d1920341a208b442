/*
 * Holds the reply to a conversation turn: the conversation and turn ids plus nullable model
 * details, with the JSON key billingMultiplier read into modelBillingMultiplier.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class ConversationTurnCommandResponse(
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String,
    @SerializedName("modelName")
    val modelName: String?,
    @SerializedName("modelProviderName")
    val modelProviderName: String?,
    @SerializedName("billingMultiplier")
    val modelBillingMultiplier: Number?
)
