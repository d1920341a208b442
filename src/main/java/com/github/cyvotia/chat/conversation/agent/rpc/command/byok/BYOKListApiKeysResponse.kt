/*
 * Wraps a list of ApiKeyInfo entries, read from and written to the JSON key apiKeys.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.google.gson.annotations.SerializedName

data class BYOKListApiKeysResponse(
    @SerializedName("apiKeys")
    val apiKeys: List<ApiKeyInfo>,
)
