/*
 * Builds a JSON-RPC command asking for one action on one named MCP server, whose reply carries no
 * payload.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

/**
 * Command to perform an action on an MCP server.
 */
data class MCPServerActionCommand(
    @SerializedName("serverName")
    val serverName: String,

    @SerializedName("action")
    val action: MCPServerAction
) : JsonRpcCommand<Unit> {
    override fun getCommandName(): String = COMMAND_NAME

    /**
     * The anonymous TypeToken subclass captures the type at runtime, so a generic response decoder
     * can be handed it.
     */
    override fun getResponseType(): Type = object : TypeToken<Unit>() {}.type

    companion object {
        const val COMMAND_NAME = "mcp/serverAction"
    }
}
