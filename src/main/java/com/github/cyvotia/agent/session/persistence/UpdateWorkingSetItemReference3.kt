/*
 * Invoking an instance forwards both ids and the item state to updateWorkingSetItem and returns
 * its result.
 */
package com.github.cyvotia.agent.session.persistence

internal class UpdateWorkingSetItemReference3(private val service: AgentSessionPersistenceService) {
    suspend operator fun invoke(
        sessionId: String,
        itemId: String,
        state: PersistedAgentWorkingSetItemState,
    ) = service.updateWorkingSetItem(sessionId, itemId, state)
}
