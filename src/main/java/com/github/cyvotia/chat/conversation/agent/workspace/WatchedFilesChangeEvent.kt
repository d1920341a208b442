/*
 * Gson-mapped batch of file changes belonging to one workspace.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

import com.google.gson.annotations.SerializedName

data class WatchedFilesChangeEvent(
    @SerializedName("workspaceUri")
    val workspaceUri: String,
    @SerializedName("changes")
    val changes: List<WatchedFileEvent>,
)
