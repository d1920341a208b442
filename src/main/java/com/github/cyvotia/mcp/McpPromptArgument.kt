package com.github.cyvotia.mcp

import com.google.gson.annotations.SerializedName

/** MCP Prompt Argument data class */
data class McpPromptArgument(
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String? = "",
    @SerializedName("required") val required: Boolean? = false,
)
