/*
 * Gson request for one workspace's watched files; the flags ask to omit Git-ignored and
 * IDE-ignored files.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

import com.google.gson.annotations.SerializedName

data class GetWatchedFilesRequest(
    @SerializedName("workspaceUri")
    val workspaceUri: String,
    @SerializedName("excludeGitignoredFiles")
    val excludeGitignoredFiles: Boolean,
    @SerializedName("excludeIDEIgnoredFiles")
    val excludeIdeIgnoredFiles: Boolean,
)
