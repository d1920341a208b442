package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * The [McpPromptMessage.content] of a [McpPromptMessage].
 */
data class McpPromptMessageContent(
    @SerializedName("type") val type: String,
    @SerializedName("text") val text: String? = null,
    @SerializedName("data") val data: String? = null,
    @SerializedName("mimeType") val mimeType: String? = null,
    @SerializedName("resource") val resource: McpPromptContentEmbeddedResource? = null
)
