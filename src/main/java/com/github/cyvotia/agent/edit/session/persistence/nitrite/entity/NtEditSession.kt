package com.github.cyvotia.agent.edit.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.nitrite.entity.NtClient
import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

/**
 * Nitrite entity for persisted edit-session metadata.
 */
@Entity
data class NtEditSession(
    @Id
    var id: String? = null,
    var name: NtEditSessionName? = null,
    var projectName: String? = null,
    var user: String? = null,
    /** Epoch milliseconds — maps to `Instant` in [PersistedEditSession]. */
    var createdAt: Long? = null,
    /** Epoch milliseconds — maps to `Instant` in [PersistedEditSession]. */
    var activeAt: Long? = null,
    /** Epoch milliseconds — maps to `Instant` in [PersistedEditSession]. */
    var modifiedAt: Long? = null,
    var client: NtClient? = null,
    var input: String? = null,
    var turns: List<NtEditTurn> = emptyList(),
    var workingSetItems: List<NtWorkingSetItem> = emptyList(),
)
