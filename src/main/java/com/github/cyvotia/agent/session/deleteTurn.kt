package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.message.CopilotAgentMessage

/**
 * Soft-delete the turn of the given message, if it has one.
 */
suspend fun deleteTurn(request: CopilotAgentMessage, controller: CopilotAgentSessionController) {
    // A message without a turn ID has nothing to delete, so return silently.
    val turnId = request.turnId ?: return
    controller.persistenceService.softDeleteTurn(controller.session.id, turnId)
}
