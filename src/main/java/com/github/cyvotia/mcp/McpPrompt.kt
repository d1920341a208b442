package com.github.cyvotia.mcp

import com.google.gson.annotations.SerializedName

/** MCP Prompt data class */
data class McpPrompt(
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("arguments")
    val arguments: List<McpPromptArgument>,
)
