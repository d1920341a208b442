package com.github.cyvotia.agent.session

/**
 * Soft-delete the turn with the given ID, if any.
 */
suspend fun removeUserMessage(turnId: String?, controller: CopilotAgentSessionController) {
    // A null ID does nothing; the turn is soft-deleted, not removed.
    turnId?.let {
        controller.persistenceService.softDeleteTurn(controller.session.id, it)
    }
}
