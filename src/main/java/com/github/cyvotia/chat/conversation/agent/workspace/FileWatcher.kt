/*
 * Callbacks for a workspace file being created, changed or deleted.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

interface FileWatcher {
    fun onFileCreated(file: WorkspaceFile)
    fun onFileChanged(file: WorkspaceFile)
    fun onFileDeleted(file: WorkspaceFile)
}
