package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Registry-specific metadata for a given server version.
 */
data class McpRegistryResponseMeta(
    /** Metadata managed by the official registry. */
    @SerializedName("io.modelcontextprotocol.registry/official")
    val official: McpRegistryOfficial?,
)
