/*
 * Describes a JSON-RPC request for one server entry, picked by name and version, from the registry
 * at baseUrl. The anonymous TypeToken gives the caller the type to decode the reply into.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

data class McpRegistryGetServerCommand(
    @SerializedName("baseUrl") val baseUrl: String,
    @SerializedName("serverName") val serverName: String,
    @SerializedName("version") val version: String
) : JsonRpcCommand<McpRegistryServerResponse> {
    override fun getCommandName(): String = "mcp/registry/getServer"
    override fun getResponseType(): Type = object : TypeToken<McpRegistryServerResponse>() {}.type
    
    companion object {
        /**
         * Holds the same string that getCommandName returns, as a separate literal, so a rename
         * must change both.
         */
        const val COMMAND_NAME = "mcp/registry/getServer"
    }
}
