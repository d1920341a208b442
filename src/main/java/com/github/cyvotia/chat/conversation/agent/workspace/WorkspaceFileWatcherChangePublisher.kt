/*
 * Receives the batched file-change events that the watcher produces.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

interface WorkspaceFileWatcherChangePublisher {
    fun publishChange(event: WatchedFilesChangeEvent)
}
