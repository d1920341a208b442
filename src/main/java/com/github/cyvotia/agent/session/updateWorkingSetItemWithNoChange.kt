/*
 * Marks a file in the session's working set as having no change, converting the state to its
 * persisted form before storing it.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.session.persistence.toPersistedWorkingSetItemState
import com.intellij.openapi.vfs.VirtualFile

/**
 * Update a working set item to no-change state.
 */
suspend fun updateWorkingSetItemWithNoChange(
    controller: CopilotAgentSessionController,
    session: CopilotAgentSession,
    file: VirtualFile,
    newState: WorkingSetItemState.NoChange,
) {
    // The item to update is picked by the session ID together with the file's URL.
    controller.persistenceService.updateWorkingSetItem(
        session.id,
        file.url,
        newState.toPersistedWorkingSetItemState(),
    )
}
