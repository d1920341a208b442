package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Response from reading an MCP server resource.
 *
 * @property contents The resource contents.
 */
data class McpReadResourceResponse(
    @SerializedName("contents")
    val contents: List<McpResourceContent>
)
