package com.github.cyvotia.chat.conversation.agent.workspace.lsp

import com.github.cyvotia.chat.conversation.agent.workspace.WatchedFilesChangeEvent
import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceFileWatcherChangePublisher
import com.github.cyvotia.lang.agent.CopilotAgentProcessService

/**
 * Publish workspace file change notifications to the agent process.
 */
internal object LspWorkspaceFileWatcherChangePublisher : WorkspaceFileWatcherChangePublisher {
    /**
     * Send the workspace file watcher notification to the agent process.
     */
    public override fun publishChange(event: WatchedFilesChangeEvent) {
        // Notifications get no reply, so nothing is awaited here. The event is first mapped to the
        // "workspace/didChangeWatchedFiles" payload, which carries the same URI and changes.
        CopilotAgentProcessService.getInstance().executeNotification(event.toNotification())
    }

    /**
     * Convert the workspace file watcher information to the LSP notification type.
     */
    private fun WatchedFilesChangeEvent.toNotification() =
        WatchedFilesChangeNotification(
            workspaceUri = workspaceUri,
            changes = changes
        )
}
