/*
 * Converts a step error between its persisted and Nitrite forms; a stored error with a null
 * message maps back to null instead of an error.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.PersistedStepError

data class NtStepError(
    var message: String? = null
)

fun PersistedStepError.toNtStepError(): NtStepError {
    return NtStepError(
        message = this.message
    )
}

fun NtStepError.toPersistedStepError(): PersistedStepError? {
    if (this.message == null) {
        return null
    }
    return PersistedStepError(
        message = this.message!!
    )
}
