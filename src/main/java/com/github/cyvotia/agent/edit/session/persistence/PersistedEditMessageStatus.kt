/*
 * Sealed set of outcomes a stored edit message can carry: success, an error with optional code,
 * reason and model details, filtered, or cancelled.
 */
package com.github.cyvotia.agent.edit.session.persistence

sealed interface PersistedEditMessageStatus {
    data class Error(
        val message: String,
        val code: Int? = 0,
        val reason: String? = null,
        val modelName: String? = null,
        val modelProviderName: String? = null,
    ) : PersistedEditMessageStatus

    data object Ok : PersistedEditMessageStatus

    data class Filtered(
        val message: String,
    ) : PersistedEditMessageStatus

    /**
     * Unlike Filtered, the message here may be null.
     */
    data class Cancelled(
        val message: String?,
    ) : PersistedEditMessageStatus
}
