/*
 * Builds the JSON-RPC request for available chat modes, carrying workspace folders and expecting a
 * ChatMode list in reply.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Command to list coding agent modes available to the current user.
 */
data class ConversationModesCommand(
    @SerializedName("workspaceFolders")
    val workspaceFolders: List<WorkspaceFolder> = emptyList(),
) : JsonRpcCommand<List<ChatMode>> {
    override fun getCommandName(): String = COMMAND_NAME

    /**
     * An anonymous TypeToken subclass keeps the element type that a List class literal would
     * erase.
     */
    override fun getResponseType(): Type = object : TypeToken<List<ChatMode>>() {}.type

    companion object {
        const val COMMAND_NAME = "conversation/modes"
    }
}
