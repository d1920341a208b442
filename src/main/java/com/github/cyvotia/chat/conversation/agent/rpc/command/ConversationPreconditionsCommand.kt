/*
 * Builds the JSON-RPC request that checks conversation preconditions, sending a forceCheck flag
 * that defaults to false, and parses the reply into a Preconditions object.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Command to check conversation preconditions.
 */
data class ConversationPreconditionsCommand(
    @SerializedName("forceCheck")
    val forceCheck: Boolean = false,
) : JsonRpcCommand<Preconditions> {
    override fun getCommandName(): String = COMMAND_NAME
    override fun getResponseType(): Class<Preconditions> = Preconditions::class.java

    companion object {
        /**
         * Shared with getCommandName as the RPC method name.
         */
        const val COMMAND_NAME = "conversation/preconditions"
    }
}
