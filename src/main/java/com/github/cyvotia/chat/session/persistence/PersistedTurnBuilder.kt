/*
 * Collects a turn's id, response, rating and steps through chained setters that each return the
 * same builder. build then turns that state into a PersistedTurn stamped with the given or current
 * time.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.utils.getNow
import kotlinx.datetime.Instant

/**
 * A builder for [PersistedTurn]
 */
data class PersistedTurnBuilder(
    private var sessionId: String,
    private val request: PersistedMessage,
) {
    private var id: String? = null
    private var response: PersistedMessage? = null
    private var rating: Int = 0
    /**
     * Keyed by step id, so a step passed again replaces the earlier one but keeps its original
     * position.
     */
    private var steps: MutableMap<String, PersistedStep> = mutableMapOf()

    // Only the first assigned id is kept
    fun id(value: String) = this.apply {
        if (id == null) id = value
    }

    fun response(value: PersistedMessage) = this.apply {
        response = value
    }

    fun rating(value: Int) = this.apply {
        rating = value
    }

    fun steps(value: List<PersistedStep>) = this.apply {
        value.forEach { step -> steps[step.id] = step }
    }

    /**
     * deletedAt is never set here, so built turns start undeleted.
     */
    fun build(createdAt: Instant = Instant.getNow()) =
        PersistedTurn(
            id = id,
            sessionId = sessionId,
            createdAt = createdAt,
            steps = steps.values.toList(),
            request = request,
            response = response,
            rating = rating,
        )
}
