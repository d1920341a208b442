package com.github.cyvotia.chat.conversation.agent.context

import com.google.gson.annotations.SerializedName

/**
 * Error code is one of
 * 404 - Skill with specified ID does not exist
 * 500 - Internal server error
 */
data class RpcError(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("data")
    val data: Any? = null
)
