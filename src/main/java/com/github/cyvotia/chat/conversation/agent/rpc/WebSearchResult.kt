package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * Individual search result
 */
data class WebSearchResult(
    @SerializedName("title")
    val title: String,
    @SerializedName("excerpt")
    val excerpt: String,
    @SerializedName("url")
    val url: String
)
