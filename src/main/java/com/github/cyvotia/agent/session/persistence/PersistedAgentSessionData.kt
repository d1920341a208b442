/*
 * Stores one agent session's persisted state; id, user and createdAt are fixed, while name, the
 * activity and modification timestamps, and input can be reassigned.
 */
package com.github.cyvotia.agent.session.persistence

import kotlinx.datetime.Instant

data class PersistedAgentSessionData(
    override val id: String,
    override var name: PersistedAgentSessionName,
    override val user: String,
    override val createdAt: Instant,
    override var activeAt: Instant,
    override var modifiedAt: Instant,
    override var input: String? = null,
    override val turns: List<PersistedAgentTurn>,
    override val workingSet: List<PersistedAgentWorkingSetItem>,
    override val welcomeMessageSetting: String? = null,
) : PersistedAgentSession
