/*
 * Same shape as BYOKSaveApiKeyResponse: a required success flag plus an optional message.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.google.gson.annotations.SerializedName

data class BYOKSaveModelResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("message")
    val message: String? = null
)
