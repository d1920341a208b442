/*
 * Describes one JSON-RPC request for the messages of a named prompt on a named server, with
 * optional string arguments. The reply is typed as an array of McpPromptMessage.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * `mcp/getPrompt` – retrieves the messages of a specific MCP prompt.
 */
data class McpGetPromptCommand(
    @SerializedName("serverName") val serverName: String,
    @SerializedName("promptName") val promptName: String,
    @SerializedName("arguments") val arguments: Map<String, String>? = null
) : JsonRpcCommand<Array<McpPromptMessage>> {
    companion object {
        const val COMMAND_NAME: String = "mcp/getPrompt"
    }

    override fun getCommandName(): String = COMMAND_NAME
    /**
     * An array class keeps its element type at runtime, unlike a generic List class.
     */
    override fun getResponseType(): Class<Array<McpPromptMessage>> = Array<McpPromptMessage>::class.java
}
