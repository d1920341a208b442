/*
 * Converts chat messages between the persistence model PersistedMessage and NtMessage, a mutable
 * entity whose fields can all be null. toNtMessage stores the type and status enums as their str
 * strings and converts nested items with their own Nt mappers. toPersistedMessage reverses this,
 * skipping records or nested items it cannot rebuild.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.PersistedMessage
import com.github.cyvotia.chat.session.persistence.PersistedMessageStatus
import com.github.cyvotia.chat.session.persistence.PersistedMessageType

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor for this class.
 */
data class NtMessage(
    var user: String? = null,
    var type: String? = null,
    var status: String? = null,
    var content: String? = null,
    var references: Set<NtReference> = emptySet(),
    var annotations: Set<NtAnnotation> = emptySet(),
    var agent: NtAgent? = null,
    var confirmationResponse: NtConfirmationResponse? = null,
    var confirmationRequest: NtConfirmationRequest? = null,
    var notifications: Set<NtNotification> = emptySet(),
    var errorCode: Int? = null,
    var errorReason: String? = null,
    var model: String? = null,
    var createdAt: Long? = null,
    var deletedAt: Long? = null
)

/**
 * model, createdAt and deletedAt are not set here and keep their null defaults.
 */
internal fun PersistedMessage.toNtMessage(): NtMessage = NtMessage(
    user = this.user,
    type = this.type.str,
    status = this.status.str,
    content = this.content,
    references = this.references.map { it.toNtReference() }.toSet(),
    annotations = this.annotations.map { it.toNtAnnotation() }.toSet(),
    agent = this.agent?.toNtAgent(),
    confirmationResponse = this.confirmationResponse?.toNtConfirmationResponse(),
    confirmationRequest = this.confirmationRequest?.toNtConfirmationRequest(),
    notifications = this.notifications.map { it.toNtNotification() }.toSet(),
    errorCode = this.errorCode,
    errorReason = this.errorReason,
)

/**
 * Returns null when user, type, status or content is missing, so callers must handle an unreadable
 * record.
 */
internal fun NtMessage.toPersistedMessage(): PersistedMessage? {
    val user = this.user ?: return null
    val typeStr = this.type ?: return null
    val statusStr = this.status ?: return null
    val content = this.content ?: return null
    // A type or status string that fromString cannot resolve becomes QUERY or OK. Nested items
    // whose own conversion returns null are left out of the sets.
    return PersistedMessage(
        user = user,
        type = PersistedMessageType.fromString(typeStr) ?: PersistedMessageType.QUERY,
        status = PersistedMessageStatus.fromString(statusStr) ?: PersistedMessageStatus.OK,
        content = content,
        references = this.references.mapNotNull { it.toPersistedReference() }.toSet(),
        annotations = this.annotations.mapNotNull { it.toPersistedAnnotation() }.toSet(),
        agent = this.agent?.toPersistedAgent(),
        confirmationResponse = this.confirmationResponse?.toPersistedConfirmationResponse(),
        confirmationRequest = this.confirmationRequest?.toPersistedConfirmationRequest(),
        notifications = this.notifications.mapNotNull { it.toPersistedNotification() }.toSet(),
        errorCode = this.errorCode,
        errorReason = this.errorReason,
    )
}
