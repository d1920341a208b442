package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * MCP resource content
 */
data class McpResourceContent(
    /** Resource URI */
    @SerializedName("uri")
    val uri: String,
    /** MIME type of the content */
    @SerializedName("mimeType")
    val mimeType: String? = null,
    /** Text content of the resource */
    @SerializedName("text")
    val text: String? = null,
    /** Binary data as base64 string */
    @SerializedName("blob")
    val blob: String? = null,
)
