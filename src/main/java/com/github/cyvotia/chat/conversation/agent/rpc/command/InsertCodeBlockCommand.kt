/*
 * Describes a JSON-RPC request named "conversation/insertCode" that reports inserting one code
 * block from a conversation turn, with its accepted and total character counts. Gson writes each
 * field under its annotated name. Only doc is mutable and starts null, so it can be set after
 * construction.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Command for inserting code block.
 */
data class InsertCodeBlockCommand(
    @SerializedName("conversationSource")
    val conversationSource: String,
    @SerializedName("turnId")
    val turnId: String,
    @SerializedName("codeBlockIndex")
    val codeBlockIndex: Int,
    @SerializedName("acceptedLength")
    val acceptedLength: Int,
    @SerializedName("totalCharacters")
    val totalCharacters: Int,
    @SerializedName("newFile")
    val newFile: Boolean?,
    @SerializedName("source")
    val source: String,
    @SerializedName("doc")
    var doc: Document? = null
) : JsonRpcCommand<String> {
    /**
     * The reply is read as a plain String.
     */
    override fun getResponseType(): Class<String> = String::class.java

    override fun getCommandName(): String = COMMAND_NAME

    companion object {
        /**
         * Being const, the name is readable without an instance.
         */
        const val COMMAND_NAME = "conversation/insertCode"
    }
}
