package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.google.gson.annotations.SerializedName

// ============================================================
// APIKEY_LIST_INFO
// ============================================================

/**
 * Information about an API key for a BYOK provider.
 */
data class ApiKeyInfo(
    @SerializedName("providerName")
    val providerName: String,

    @SerializedName("modelId")
    val modelId: String? = null,

    @SerializedName("apiKey")
    val apiKey: String? = null
)
