/*
 * Resolves workspaces by URI; null makes the watcher return no files.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

interface WorkspaceService {
    fun getWorkspace(workspaceUri: String): Workspace?
}
