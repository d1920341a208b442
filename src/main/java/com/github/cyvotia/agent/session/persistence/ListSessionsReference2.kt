package com.github.cyvotia.agent.session.persistence

import com.github.cyvotia.chat.session.persistence.SortOrder

/**
 * Callable wrapper; filter, order and the nullable limit reach the service unchanged.
 */
internal class ListSessionsReference2(private val service: AgentSessionPersistenceService) {
    suspend operator fun invoke(
        filter: String,
        order: SortOrder,
        limit: Int?,
    ): List<PersistedAgentSession> = service.listSessions(filter, order, limit)
}
