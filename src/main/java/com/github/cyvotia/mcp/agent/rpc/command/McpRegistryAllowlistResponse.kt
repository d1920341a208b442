/*
 * Wraps the list of registries that Gson reads from the mcp_registries JSON key.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryAllowlistResponse(
    @SerializedName("mcp_registries")
    val mcpRegistries: List<McpRegistry>
)
