/*
 * Gson-mapped request payload naming the conversation, the turn within it, and the skill whose
 * context is wanted.
 */
package com.github.cyvotia.chat.conversation.agent.context

import com.google.gson.annotations.SerializedName

data class ConversationContextRequest(
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String,
    @SerializedName("skillId")
    val skillId: String
)
