package com.github.cyvotia.chat.session.persistence.nitrite.entity

import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id
import org.dizitart.no2.repository.annotations.Index
import com.github.cyvotia.chat.session.persistence.PersistedTurn
import kotlinx.datetime.Instant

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

/**
 * Converts a persisted value object to its Nitrite entity representation.
 *
 * @see PersistedTurn
 * @see NtTurn
 */
fun PersistedTurn.toNtTurn(): NtTurn =
    NtTurn(
        id = id,
        sessionId = sessionId,
        createdAt = createdAt.toEpochMilliseconds(),
        deletedAt = deletedAt?.toEpochMilliseconds(),
        steps = steps.map { it.toNtStep() },
        request = request.toNtMessage(),
        response = response?.toNtMessage(),
        rating = rating,
    )

/**
 * Converts a Nitrite entity back to its persisted value object, or returns
 * `null` when required fields are absent.
 *
 * @see PersistedTurn
 * @see NtTurn
 */
fun NtTurn.toPersistedTurn(): PersistedTurn? {
    // Session id, creation time and request are all required; if any one is missing, or the
    // request itself fails to convert, the whole turn is dropped instead of being rebuilt in part.
    val sid = sessionId ?: return null
    val created = createdAt ?: return null
    val req = request?.toPersistedMessage() ?: return null
    // Unconvertible steps are skipped one by one, and a missing rating reads back as 0.
    return PersistedTurn(
        id = id,
        sessionId = sid,
        createdAt = Instant.fromEpochMilliseconds(created),
        deletedAt = deletedAt?.let { Instant.fromEpochMilliseconds(it) },
        steps = steps.mapNotNull { it.toPersistedStep() },
        request = req,
        response = response?.toPersistedMessage(),
        rating = rating ?: 0,
    )
}
