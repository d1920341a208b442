/*
 * Holds the parameters of one JSON-RPC request that lists MCP servers from the registry at
 * baseUrl; cursor, limit, search, updatedSince and version are optional and default to null.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * JSON-RPC command to list MCP servers from a registry.
 *
 * Method: mcp/registry/listServers
 */
data class McpRegistryListServersCommand(
    @SerializedName("baseUrl")
    val baseUrl: String,
    @SerializedName("cursor")
    val cursor: String? = null,
    @SerializedName("limit")
    val limit: Int? = null,
    @SerializedName("search")
    val search: String? = null,
    @SerializedName("updatedSince")
    val updatedSince: String? = null,
    @SerializedName("version")
    val version: String? = null
) : JsonRpcCommand<McpRegistryServersResponse> {
    companion object {
        const val COMMAND_NAME = "mcp/registry/listServers"
    }

    override fun getCommandName(): String = COMMAND_NAME

    /**
     * An anonymous TypeToken subclass yields the reflective Type a caller can give Gson to parse
     * the reply into McpRegistryServersResponse.
     */
    override fun getResponseType(): Type = object : TypeToken<McpRegistryServersResponse>() {}.type
}
