/*
 * Immutable confirmation reply, linked to its agent by slug, with its state as a string.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedConfirmationResponse(
    val agentSlug: String,
    val state: String,
    val confirmation: String,
)
