package com.github.cyvotia.chat.session.persistence.nitrite.entity

/**
 * Persisted shape for [PersistedConfirmationResponse], holding only nullable String fields.
 */
data class NtConfirmationResponse(
    var agentSlug: String? = null,
    var state: String? = null,
    var confirmation: String? = null,
)
