/*
 * Plain holder for a persisted turn that defaults to not deleted, no response and a zero rating.
 */
package com.github.cyvotia.agent.session.persistence

import kotlinx.datetime.Instant

data class PersistedAgentTurnData(
    override val id: String?,
    override val sessionId: String,
    override val createdAt: Instant,
    override var deletedAt: Instant? = null,
    override val request: PersistedAgentMessage,
    override val response: PersistedAgentMessage? = null,
    override var rating: Int = 0
) : PersistedAgentTurn
