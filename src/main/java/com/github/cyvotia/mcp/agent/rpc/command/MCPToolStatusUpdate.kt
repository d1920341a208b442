package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Status update for a single tool.
 */
data class MCPToolStatusUpdate(
    @SerializedName("name")
    val name: String,

    @SerializedName("status")
    val status: MCPToolStatus
)
