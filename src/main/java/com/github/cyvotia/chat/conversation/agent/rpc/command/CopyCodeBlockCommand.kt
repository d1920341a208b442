/*
 * Defines a JSON-RPC command that reports one copy of a code block. It names the conversation
 * source, the turn and the block's index, and how the copy was made. It also gives how many of the
 * block's characters were copied out of its total, and the copied text. Document details can be
 * attached through the mutable doc field after the command is built.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Command to copy code block content.
 */
data class CopyCodeBlockCommand(
    @SerializedName("conversationSource") val conversationSource: String,
    @SerializedName("turnId") val turnId: String,
    @SerializedName("codeBlockIndex") val codeBlockIndex: Int,
    @SerializedName("source") val source: String,
    @SerializedName("copiedCharacters") val copiedCharacters: Int,
    @SerializedName("totalCharacters") val totalCharacters: Int,
    @SerializedName("copiedText") val copiedText: String,
    @SerializedName("doc") var doc: Document? = null // Optional document information
) : JsonRpcCommand<String> {

    companion object {
        const val COMMAND_NAME = "conversation/copyCode"
    }

    /**
     * Returns the shared constant, so the method name sent matches COMMAND_NAME.
     */
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<String> = String::class.java
}
