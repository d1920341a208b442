/*
 * Requests prompt templates over JSON-RPC with workspace folders, empty by default, and reads the
 * reply as a ConversationPromptTemplate array.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Retrieves a list of prompt templates available to the current user.
 */
class ConversationTemplatesCommand(
    @SerializedName("workspaceFolders")
    val workspaceFolders: List<WorkspaceFolder> = emptyList(),
) : JsonRpcCommand<Array<ConversationPromptTemplate>> {
    override fun getCommandName(): String = COMMAND_NAME

    /**
     * An array type is used so Gson gets the element type without a TypeToken.
     */
    override fun getResponseType(): Class<Array<ConversationPromptTemplate>> = Array<ConversationPromptTemplate>::class.java

    companion object {
        const val COMMAND_NAME = "conversation/templates"
    }
}
