/*
 * Maps confirmation responses to and from NtConfirmationResponse, whose fields are all nullable.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.PersistedConfirmationResponse

/**
 * Positional arguments rely on NtConfirmationResponse's declared order: agentSlug, state,
 * confirmation.
 */
fun PersistedConfirmationResponse.toNtConfirmationResponse() = NtConfirmationResponse(
    agentSlug,
    state,
    confirmation,
)

/**
 * A null in any field returns null.
 */
fun NtConfirmationResponse.toPersistedConfirmationResponse(): PersistedConfirmationResponse? {
    return PersistedConfirmationResponse(
    this.agentSlug ?: return null,
    this.state ?: return null,
    this.confirmation ?: return null,
)
}
