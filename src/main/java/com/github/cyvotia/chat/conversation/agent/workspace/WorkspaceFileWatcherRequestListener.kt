/*
 * Hook through which the watcher registers its watched-files request handler.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

interface WorkspaceFileWatcherRequestListener {
    fun init(getWatchedFiles: (GetWatchedFilesRequest) -> GetWatchedFilesResponse)
}
