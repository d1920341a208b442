package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * MCP server registry response format
 */
data class McpRegistryServersResponse(
    /** All available MCP servers. */
    @SerializedName("servers")
    val servers: List<McpRegistryServerResponse>,
    /** Pagination metadata. */
    @SerializedName("metadata")
    val metadata: McpRegistryMetadata?,
)
