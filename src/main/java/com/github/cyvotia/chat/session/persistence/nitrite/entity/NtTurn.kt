package com.github.cyvotia.chat.session.persistence.nitrite.entity

import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id
import org.dizitart.no2.repository.annotations.Index

/**
 * Many turns share one session, so the sessionId index is non-unique; steps are embedded in each
 * turn.
 */
@Entity
@Index(fields = ["sessionId"], type = "NonUnique")
data class NtTurn(
    @Id
    var id: String?,
    var sessionId: String?, // Foreign key
    var createdAt: Long?,
    var deletedAt: Long?,

    var steps: List<NtStep> = emptyList(),

    var request: NtMessage?,
    var response: NtMessage?,

    var rating: Int?,
)
