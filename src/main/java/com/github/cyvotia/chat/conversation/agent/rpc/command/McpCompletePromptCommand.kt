/*
 * Describes one JSON-RPC request for completion suggestions for a prompt argument, given the
 * server, prompt, argument name, typed prefix and optional already-resolved argument values. The
 * reply is typed as an array of strings.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * `mcp/completePrompt` – resolves completion suggestions for an MCP prompt argument.
 */
data class McpCompletePromptCommand(
    @SerializedName("serverName") val serverName: String,
    @SerializedName("promptName") val promptName: String,
    @SerializedName("argumentName") val argumentName: String,
    @SerializedName("prefix") val prefix: String,
    @SerializedName("alreadyResolved") val alreadyResolved: Map<String, String>? = null
) : JsonRpcCommand<Array<String>> {
    companion object {
        const val COMMAND_NAME: String = "mcp/completePrompt"
    }

    /**
     * The name is read from the companion constant, so other code can use the same method name
     * without building a command.
     */
    override fun getCommandName(): String = COMMAND_NAME
    override fun getResponseType(): Class<Array<String>> = Array<String>::class.java
}
