/*
 * Describes a request to delete one turn of a conversation; both identifiers are sent under the
 * JSON keys named in the annotations, and the reply is typed as a plain String.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class DeleteTurnCommand(
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String
) : JsonRpcCommand<String> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<String> = String::class.java

    companion object {
        const val COMMAND_NAME = "conversation/turnDelete"
    }
}
