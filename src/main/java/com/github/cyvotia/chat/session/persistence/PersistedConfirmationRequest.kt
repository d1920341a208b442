/*
 * Immutable confirmation prompt, linked to its agent by slug; no field is nullable.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedConfirmationRequest(
    val agentSlug: String,
    val type: String,
    val title: String,
    val message: String,
    val confirmation: String,
)
