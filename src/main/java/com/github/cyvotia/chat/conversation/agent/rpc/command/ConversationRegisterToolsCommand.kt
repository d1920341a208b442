/*
 * Sends language model tools for registration over JSON-RPC and reads the reply as a
 * LanguageModelTool array.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Command to register language model tools with the Copilot agent.
 */
data class ConversationRegisterToolsCommand(
    @SerializedName("tools")
    val tools: List<LanguageModelTool>,
) : JsonRpcCommand<Array<LanguageModelTool>> {

    override fun getCommandName(): String = COMMAND_NAME

    /**
     * An array class literal keeps the element type, which a List class would lose.
     */
    override fun getResponseType(): Class<Array<LanguageModelTool>> = Array<LanguageModelTool>::class.java

    companion object {
        const val COMMAND_NAME = "conversation/registerTools"
    }
}
