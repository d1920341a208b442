package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * Web search reference data
 */
data class WebSearchReferenceData(
    @SerializedName("query")
    val query: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("results")
    val results: List<WebSearchResult>? = null
)
