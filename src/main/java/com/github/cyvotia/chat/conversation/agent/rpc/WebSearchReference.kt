/*
 * A Reference to web search results, with an id, data and optional metadata, whose type is fixed
 * to github.web-search.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * A reference to web search results.
 */
data class WebSearchReference(
    @SerializedName("id")
    val id: String,

    @SerializedName("data")
    val data: WebSearchReferenceData,

    @SerializedName("metadata")
    val metadata: WebSearchReferenceMetadata? = null,
) : Reference {
    companion object {
        const val TYPE: String = "github.web-search"
    }

    /**
     * Annotated so Gson writes the fixed type string under the key type.
     */
    @SerializedName("type")
    override val type: String = TYPE
}
