package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.google.gson.annotations.SerializedName

/**
 * Response for BYOKDeleteModelCommand containing deletion result.
 */
data class BYOKDeleteModelResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("message")
    val message: String? = null
)
