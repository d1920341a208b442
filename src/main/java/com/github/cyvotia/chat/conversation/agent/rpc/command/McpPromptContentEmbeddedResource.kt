package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Holds the contents of an embedded resource attached to an MCP prompt message.
 */
data class McpPromptContentEmbeddedResource(
    @SerializedName("text") val text: String? = null,
    @SerializedName("blob") val blob: String? = null,
    @SerializedName("uri") val uri: String? = null,
    @SerializedName("mimeType") val mimeType: String? = null
)
