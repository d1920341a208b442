/*
 * Describes one stored chat message with its author, type, status, content and optional extras;
 * the set fields collapse elements that compare equal.
 */
package com.github.cyvotia.chat.session.persistence

/**
 * When errorCode is omitted it is 0, not null, while the other optional fields default to null or
 * an empty set.
 */
data class PersistedMessage(
    val user: String,
    val type: PersistedMessageType,
    val status: PersistedMessageStatus,
    val content: String,
    val references: Set<PersistedReference> = emptySet(),
    val annotations: Set<PersistedMessageAnnotation> = emptySet(),
    val agent: PersistedAgent? = null,
    val confirmationResponse: PersistedConfirmationResponse? = null,
    val confirmationRequest: PersistedConfirmationRequest? = null,
    val notifications: Set<PersistedNotification> = emptySet(),
    val errorCode: Int? = 0,
    val errorReason: String? = null,
)
