package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * A remote entry for a given registry server, which is exposed over an
 * endpoint.
 */
data class McpRegistryRemote(
    /** Remote type. */
    @SerializedName("type")
    val type: String,
    /** Endpoint URL of the remote. */
    @SerializedName("url")
    val url: String,
    /** Optional headers for the connection. */
    @SerializedName("headers")
    val headers: List<McpRegistryKeyValueInput>?,
)
