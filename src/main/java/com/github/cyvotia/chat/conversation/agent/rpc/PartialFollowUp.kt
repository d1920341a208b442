package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * The follow-up a turn answers, as sent back to the server: a [FollowUp] without its message.
 */
data class PartialFollowUp(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: String,
)
