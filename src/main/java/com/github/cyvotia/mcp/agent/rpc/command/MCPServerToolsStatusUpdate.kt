package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Status update for tools from a specific MCP server.
 */
data class MCPServerToolsStatusUpdate(
    @SerializedName("name")
    val name: String,

    @SerializedName("tools")
    val tools: List<MCPToolStatusUpdate>
)
