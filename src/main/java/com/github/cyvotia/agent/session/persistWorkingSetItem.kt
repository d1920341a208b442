/*
 * Converts a working set item to its persisted form and stores it under the session's ID.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.session.persistence.toPersistedWorkingSetItem

/**
 * Persist a new working set item.
 */
suspend fun persistWorkingSetItem(
    controller: CopilotAgentSessionController,
    session: CopilotAgentSession,
    item: WorkingSetItem,
) {
    // The ID comes from the session argument, not from controller.session.
    controller.persistenceService.createWorkingSetItem(session.id, item.toPersistedWorkingSetItem())
}
