/*
 * Builds the JSON-RPC request that ends a conversation, identified only by its conversationId, and
 * reads the agent's reply as a plain String.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Command to destroy a conversation.
 */
data class ConversationDestroyCommand(
    @SerializedName("conversationId")
    val conversationId: String
) : JsonRpcCommand<String> {
    override fun getCommandName(): String = COMMAND_NAME

    /**
     * The reply is parsed as a raw String, so a change here must match the JsonRpcCommand<String>
     * type argument.
     */
    override fun getResponseType(): Class<String> {
        return String::class.java
    }

    companion object {
        const val COMMAND_NAME = "conversation/destroy"
    }
}
