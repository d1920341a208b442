package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

/**
 * Represents a round of agent interaction,
 * including the assistant's reply and any tool calls made.
 */
data class AgentRound(
    @SerializedName("roundId")
    val roundId: Int,

    @SerializedName("reply")
    val reply: String? = null,

    @SerializedName("toolCalls")
    val toolCalls: List<AgentToolCall>? = null
)
