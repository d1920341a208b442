/*
 * Invoking an instance calls updateTurn with both ids and the callback, returning whatever the
 * service returns.
 */
package com.github.cyvotia.agent.session.persistence

internal class UpdateTurnReference3(private val service: AgentSessionPersistenceService) {
    suspend operator fun invoke(
        sessionId: String,
        turnId: String,
        update: (PersistedAgentTurn) -> Unit,
    ) = service.updateTurn(sessionId, turnId, update)
}
