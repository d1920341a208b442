package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

/**
 * Conversation progress data
 */
data class ConversationProgress(
    @SerializedName("token")
    val token: String,
    @SerializedName("value")
    val value: ConversationProgressValue
) {
    /**
     * Check if this is a begin state
     */
    fun isBegin(): Boolean = value.isBegin()

    /**
     * Check if this is a report state
     */
    fun isReport(): Boolean = value.isReport()

    /**
     * Check if this is an end state
     */
    fun isEnd(): Boolean = value.isEnd()
}
