package com.github.cyvotia.mcp

import com.google.gson.annotations.SerializedName

/** MCP Resource data class */
data class McpResource(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("mimeType")
    val mimeType: String? = null,
)
