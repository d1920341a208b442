/*
 * Soft-deletes each given turn of the controller's session through the persistence service.
 */
package com.github.cyvotia.agent.session

internal suspend fun CopilotAgentSessionController.restoreToMessage(
    deletedTurnIds: Set<String>,
) {
    deletedTurnIds.forEach { turnId ->
        persistenceService.softDeleteTurn(session.id, turnId)
    }
}
