/*
 * Maps a step between its persisted value object and its all-nullable Nitrite form in both
 * directions; on the way back, a step lacking an id, title or status becomes null.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.PersistedStep
import kotlinx.datetime.Instant

data class NtStep(
    var id: String? = null,
    var turnId: String? = null,
    var type: String? = null,
    var content: String? = null,
    var createdAt: Instant? = null,
    var deletedAt: Instant? = null,
    var title: String? = null,
    var description: String? = null,
    var status: String? = null,
    var error: NtStepError? = null
)

fun PersistedStep.toNtStep(): NtStep {
    /**
     * Only id, title, description, status and error are copied; turnId, type, content and both
     * timestamps keep their null defaults.
     */
    return NtStep(
        id = this.id,
        title = this.title,
        description = this.description,
        status = this.status,
        error = this.error?.toNtStepError(),
    )
}

fun NtStep.toPersistedStep(): PersistedStep? {
    if (this.id == null
        || this.title == null
        || this.status == null) {
        // A missing description or error alone still yields a step.
        return null
    }
    return PersistedStep(
        id = this.id!!,
        title = this.title!!,
        description = this.description,
        status = this.status!!,
        error = this.error?.toPersistedStepError()
    )
}
