package com.github.cyvotia.agent.session.persistence

import kotlinx.datetime.Instant

/**
 * Name, activity and modification times, and input can be changed in place. Turns and working set
 * are exposed only as read-only lists.
 */
interface PersistedAgentSession {
    val id: String
    var name: PersistedAgentSessionName
    val user: String
    val createdAt: Instant
    var activeAt: Instant
    var modifiedAt: Instant
    var input: String?
    val turns: List<PersistedAgentTurn>
    val workingSet: List<PersistedAgentWorkingSetItem>
    val welcomeMessageSetting: String?
}
