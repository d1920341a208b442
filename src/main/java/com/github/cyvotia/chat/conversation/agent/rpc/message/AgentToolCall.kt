package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

/**
 * Represents a tool call in an agent round.
 */
data class AgentToolCall(
    @SerializedName("id")
    val id: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("toolType")
    val toolType: String? = null,

    @SerializedName("progressMessage")
    val progressMessage: String? = null,

    @SerializedName("status")
    val status: String,

    @SerializedName("input")
    val input: Map<String, Any>? = null,

    @SerializedName("inputMessage")
    val inputMessage: String? = null,

    @SerializedName("error")
    val error: String? = null,

    @SerializedName("result")
    val result: List<ToolCallResultData>? = null
)
