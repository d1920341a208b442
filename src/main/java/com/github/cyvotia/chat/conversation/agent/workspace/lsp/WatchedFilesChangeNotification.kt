package com.github.cyvotia.chat.conversation.agent.workspace.lsp

import com.github.cyvotia.chat.conversation.agent.workspace.WatchedFileEvent
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification
import com.google.gson.annotations.SerializedName

/**
 * Represents changes to the watched files in the workspace.
 *
 * @property workspaceUri The URI of the workspace.
 * @property changes The list of file changes.
 */
internal data class WatchedFilesChangeNotification(
    @SerializedName("workspaceUri")
    val workspaceUri: String,
    @SerializedName("changes")
    val changes: List<WatchedFileEvent>
) : JsonRpcNotification {
    /**
     * Returns the name of the LSP notification.
     */
    public override fun getCommandName(): String =
        "workspace/didChangeWatchedFiles"
}
