package com.github.cyvotia.chat.conversation.agent.workspace

/**
 * Returns the given files as a list in argument order; empty when none are passed.
 */
fun WorkspaceFiles(vararg files: WorkspaceFile): List<WorkspaceFile> {
    return listOf(*files)
}
