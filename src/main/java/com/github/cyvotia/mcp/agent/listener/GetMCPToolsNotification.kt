/*
 * Gson-mapped payload listing MCP servers, each with its tools, under the "servers" key.
 */
package com.github.cyvotia.mcp.agent.listener

import com.github.cyvotia.mcp.McpServerWithTools
import com.google.gson.annotations.SerializedName

data class GetMCPToolsNotification(
    @SerializedName("servers")
    val servers: List<McpServerWithTools>,
)
