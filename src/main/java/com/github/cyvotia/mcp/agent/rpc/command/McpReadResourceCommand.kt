package com.github.cyvotia.mcp.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * JSON-RPC command to read an MCP server resource.
 *
 * @property serverName The MCP server name.
 * @property uri The resource URI to read.
 */
data class McpReadResourceCommand(
    @SerializedName("serverName")
    val serverName: String,
    @SerializedName("uri")
    val uri: String
) : JsonRpcCommand<McpReadResourceResponse> {

    /**
     * COMMAND_NAME is the JSON-RPC method string, so both the constant and the getCommandName
     * override must keep the same value.
     */
    companion object {
        const val COMMAND_NAME = "mcp/readResource"
    }

    override fun getCommandName(): String = COMMAND_NAME

    /**
     * The anonymous TypeToken subclass gives the response Type used to deserialize the reply, so
     * it must match the generic parameter.
     */
    override fun getResponseType(): Type = object : TypeToken<McpReadResourceResponse>() {}.type
}
