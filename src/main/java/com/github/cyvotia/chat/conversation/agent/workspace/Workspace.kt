package com.github.cyvotia.chat.conversation.agent.workspace

/**
 * A workspace folder the language server asked about: its files now and their changes later.
 */
interface Workspace {
    /**
     * The workspace URI as the server knows it; watched-files events are published under it.
     */
    val uri: String

    /**
     * The workspace's files, optionally without gitignored and IDE-ignored files.
     */
    fun getFiles(excludeGitignoredFiles: Boolean, excludeIdeIgnoredFiles: Boolean): List<WorkspaceFile>

    /**
     * Reports every later creation, change and deletion of a workspace file to [watcher], with
     * the same exclusions as [getFiles].
     */
    fun watchFiles(excludeGitignoredFiles: Boolean, excludeIdeIgnoredFiles: Boolean, watcher: FileWatcher)
}
