package com.github.cyvotia.chat.session.persistence.nitrite.entity

/**
 * Every property has a default, so a no-argument constructor exists; collections default to empty
 * and non-null sets, which drop duplicate entries.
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
