/*
 * Gson reply listing the watched files as strings.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

import com.google.gson.annotations.SerializedName

data class GetWatchedFilesResponse(
    @SerializedName("files") val files: List<String>
)
