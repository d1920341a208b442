/*
 * Stores one edit turn as a Nitrite entity whose fields are all nullable, with timestamps kept as
 * epoch milliseconds.
 */
package com.github.cyvotia.agent.edit.session.persistence.nitrite.entity

import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

@Entity
data class NtEditTurn(
    @Id var id: String? = null,
    var sessionId: String? = null,
    var createdAt: Long? = null,
    var deletedAt: Long? = null,
    var request: NtEditMessage? = null,
    var response: NtEditMessage? = null,
    var rating: Int? = null,
)
