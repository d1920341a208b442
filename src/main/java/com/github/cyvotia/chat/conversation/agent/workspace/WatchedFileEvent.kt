/*
 * One change to one file: its URI and the kind of change.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

import com.google.gson.annotations.SerializedName

data class WatchedFileEvent(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("type")
    val type: WatchedFileChangeType,
)
