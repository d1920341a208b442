package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * A single message in a resolved MCP prompt, as returned by `mcp/getPrompt`.
 */
data class McpPromptMessage(
    @SerializedName("role") val role: String,
    @SerializedName("content") val content: McpPromptMessageContent
)
