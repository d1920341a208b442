package com.github.cyvotia.mcp

import com.google.gson.annotations.SerializedName

/**
 * Represents an MCP server resource template definition that describes how to
 * construct resource URIs following the MCP specification.
 */
data class McpResourceTemplate(
    @SerializedName("uriTemplate")
    val uriTemplate: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("mimeType")
    val mimeType: String? = null,
)
