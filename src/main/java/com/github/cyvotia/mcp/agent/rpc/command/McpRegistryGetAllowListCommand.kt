/*
 * Requests the registry allowlist over JSON-RPC with no parameters, naming
 * McpRegistryAllowlistResponse as the reply type.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class McpRegistryGetAllowListCommand : JsonRpcCommand<McpRegistryAllowlistResponse> {
    override fun getCommandName(): String = COMMAND_NAME

    /**
     * The anonymous TypeToken subclass captures the full type for deserialization.
     */
    override fun getResponseType(): Type = object : TypeToken<McpRegistryAllowlistResponse>() {}.type

    companion object {
        const val COMMAND_NAME = "mcp/registry/getAllowlist"
    }
}
