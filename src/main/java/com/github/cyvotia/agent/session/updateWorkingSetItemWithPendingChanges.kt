/*
 * Marks a file in the session's working set as having pending changes, converting the state to its
 * persisted form before storing it.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.session.persistence.toPersistedWorkingSetItemState
import com.intellij.openapi.vfs.VirtualFile

/**
 * Update a working set item to pending changes state.
 */
suspend fun updateWorkingSetItemWithPendingChanges(
    controller: CopilotAgentSessionController,
    session: CopilotAgentSession,
    file: VirtualFile,
    newState: WorkingSetItemState.PendingChanges,
) {
    // Uses the same session ID and file URL pair as the no-change update to pick the item.
    controller.persistenceService.updateWorkingSetItem(
        session.id,
        file.url,
        newState.toPersistedWorkingSetItemState(),
    )
}
