package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Response from conversation persistence command.
 */
data class ConversationPersistenceResponse(
    @SerializedName("path")
    val path: String,
)
