/*
 * Invoking an instance calls updateSession with the id and callback, returning whatever the
 * service returns.
 */
package com.github.cyvotia.agent.session.persistence

internal class UpdateSessionReference3(private val service: AgentSessionPersistenceService) {
    suspend operator fun invoke(
        id: String,
        update: (PersistedAgentSession) -> Unit,
    ) = service.updateSession(id, update)
}
