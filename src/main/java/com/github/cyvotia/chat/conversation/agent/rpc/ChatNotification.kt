/*
 * Holds a notification's severity and message text, mapped by Gson to same-named JSON keys.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class ChatNotification (
    @SerializedName("severity") val severity: String,
    @SerializedName("message") val message: String
)
