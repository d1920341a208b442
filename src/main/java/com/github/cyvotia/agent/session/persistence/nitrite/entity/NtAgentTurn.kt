/*
 * Mutable, all-nullable record stored by Nitrite for one request/response turn in a session, with
 * times as epoch milliseconds and an optional rating.
 */
package com.github.cyvotia.agent.session.persistence.nitrite.entity

import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

@Entity
data class NtAgentTurn(
    @Id
    var id: String? = null,
    var sessionId: String? = null,
    var createdAt: Long? = null,
    var deletedAt: Long? = null,
    var request: NtAgentMessage? = null,
    var response: NtAgentMessage? = null,
    var rating: Int? = null,
)
