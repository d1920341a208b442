/*
 * Result of saving a key: success is required, while message may be null.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.google.gson.annotations.SerializedName

data class BYOKSaveApiKeyResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("message")
    val message: String? = null
)
