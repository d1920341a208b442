package com.github.cyvotia.agent.session

import com.intellij.openapi.vfs.VirtualFile

/**
 * Delete a working set item by file URL.
 */
suspend fun deleteWorkingSetItemForFile(
    controller: CopilotAgentSessionController,
    session: CopilotAgentSession,
    file: VirtualFile,
) {
    // The item is selected by session ID and file URL.
    controller.persistenceService.deleteWorkingSetItem(session.id, file.url)
}
