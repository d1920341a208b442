/*
 * Passes a completed turn straight to the controller's persistence service, with no checks or
 * changes of its own.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.session.persistence.PersistedAgentTurn

/**
 * Persist a completed turn.
 */
suspend fun createTurnForCompletion(
    controller: CopilotAgentSessionController,
    turn: PersistedAgentTurn,
) {
    controller.persistenceService.createTurn(turn)
}
