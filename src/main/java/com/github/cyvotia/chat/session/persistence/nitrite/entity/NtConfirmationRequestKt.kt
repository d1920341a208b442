/*
 * Converts confirmation requests both ways between PersistedConfirmationRequest and
 * NtConfirmationRequest, the nullable-field form used for Nitrite storage.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.PersistedConfirmationRequest

fun PersistedConfirmationRequest.toNtConfirmationRequest() = NtConfirmationRequest(
    agentSlug = agentSlug,
    type = type,
    title = title,
    message = message,
    confirmation = confirmation,
)

/**
 * If any field is null, the whole result is null rather than a partial request.
 */
fun NtConfirmationRequest.toPersistedConfirmationRequest(): PersistedConfirmationRequest? {
    return PersistedConfirmationRequest(
    agentSlug = this.agentSlug ?: return null,
    type = this.type ?: return null,
    title = this.title ?: return null,
    message = this.message ?: return null,
    confirmation = this.confirmation ?: return null,
)
}
