package com.github.cyvotia.github.codingAgent

import com.google.gson.annotations.SerializedName

/**
 * Reply to a cancel request: a success flag plus an optional message.
 */
data class CancelCodingAgentCommandResponse(@SerializedName("success") val success: Boolean, @SerializedName("message") val message: String? = null)
