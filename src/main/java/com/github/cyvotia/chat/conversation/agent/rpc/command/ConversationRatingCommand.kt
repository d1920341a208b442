package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class ConversationRatingCommand(
    @SerializedName("source")
    val source: String,
    @SerializedName("turnId")
    val turnId: String,
    @SerializedName("rating")
    val rating: Int,
    @SerializedName("doc")
    val doc: Document? = null,
) : JsonRpcCommand<String> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<String> = String::class.java

    companion object {
        const val COMMAND_NAME = "conversation/rating"

        /**
         * Factory function to create a rating command for a specific message.
         * 
         * @param session The chat session containing the message
         * @param message The message to rate
         * @param doc Optional document context
         * @return ConversationRatingCommand ready to be sent
         */
        fun forMessage(
            session: ChatSession,
            message: ChatMessage,
            doc: Document? = null,
        ): ConversationRatingCommand {
            // This check comes first so that a missing turnId fails with IllegalArgumentException
            // and this message, rather than a NullPointerException from the !! below.
            require(message.turnId != null) { "Cannot rate a message without a turnId" }
            // The session source and message rating are reduced to their rpcValue and value fields
            // here, so the command carries only plain strings and numbers.
            return ConversationRatingCommand(
                source = session.source.rpcValue,
                turnId = message.turnId!!,
                rating = message.rating.value,
                doc = doc,
            )
        }
    }
}
