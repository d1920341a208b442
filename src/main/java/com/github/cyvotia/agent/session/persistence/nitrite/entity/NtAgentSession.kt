package com.github.cyvotia.agent.session.persistence.nitrite.entity

import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

/**
 * Every field is nullable or defaulted, so the entity can be built with no arguments; id is the
 * repository key.
 */
@Entity
data class NtAgentSession(
    @Id var id: String? = null,
    var name: NtAgentSessionName? = null,
    var user: String? = null,
    var createdAt: Long? = null,
    var activeAt: Long? = null,
    var modifiedAt: Long? = null,
    var input: String? = null,

    var turns: List<NtAgentTurn> = emptyList(),
    var workingSet: List<NtAgentWorkingSetItem> = emptyList(),
    var welcomeMessageSetting: String? = null,
)
