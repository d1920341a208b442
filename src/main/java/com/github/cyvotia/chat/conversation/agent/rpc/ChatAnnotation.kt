/*
 * Gson-mapped annotation over a span of text, identified by type and id, with optional details and
 * citations.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class ChatAnnotation(
    @SerializedName("type")
    val type: String,

    @SerializedName("id")
    val id: Int,

    @SerializedName("start_offset")
    var startOffset: Int,

    @SerializedName("stop_offset")
    var stopOffset: Int,

    @SerializedName("details")
    val details: ChatAnnotationDetails? = null,

    @SerializedName("citations")
    val citations: ChatAnnotationCitations? = null,
)
