package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * A registry server entry as returned by the registry response.
 */
data class McpRegistryServerResponse(
    /** The server configuration. */
    @SerializedName("server")
    val server: com.github.cyvotia.mcp.agent.rpc.command.McpRegistryServerDetail,
    /** Registry-specific metadata for this server version. */
    @SerializedName("_meta")
    val meta: com.github.cyvotia.mcp.agent.rpc.command.McpRegistryResponseMeta?,
)
