/*
 * File reference: a required uri plus optional ranges, position, status and timestamps;
 * Reference.typeAdapter builds it for objects whose "type" is "file".
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * File reference (type: "file").
 */
data class FileReference(
    @SerializedName("status") val status: String? = null,
    @SerializedName("range") val range: Range? = null,
    @SerializedName("uri") val uri: String,
    @SerializedName("position") val position: Position? = null,
    @SerializedName("visibleRange") val visibleRange: Range? = null,
    @SerializedName("selection") val selection: Range? = null,
    @SerializedName("openedAt") val openedAt: String? = null,
    @SerializedName("activeAt") val activeAt: String? = null,
) : Reference {
    /**
     * A body property, so the data class's equals, hashCode, toString and copy ignore it.
     */
    @SerializedName("type")
    override val type: String = TYPE

    companion object {
        const val TYPE = "file"
    }
}
