/*
 * Describes a document by URI, plus an optional position, visible range, selection, and openedAt
 * and activeAt strings.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * Every field except uri defaults to null, so Document(uri) alone is a complete construction.
 */
data class Document(
    @SerializedName("uri") val uri: String,
    @SerializedName("position") val position: Position? = null,
    @SerializedName("visibleRange") val visibleRange: Range? = null,
    @SerializedName("selection") val selection: Range? = null,
    @SerializedName("openedAt") val openedAt: String? = null,
    @SerializedName("activeAt") val activeAt: String? = null,
)
