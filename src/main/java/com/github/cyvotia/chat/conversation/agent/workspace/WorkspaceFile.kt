/*
 * Files known only by URI, plus a vararg helper listing them.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

interface WorkspaceFile {
    val uri: String
}

fun WorkspaceFiles(vararg files: WorkspaceFile): List<WorkspaceFile> {
    return listOf(*files)
}
