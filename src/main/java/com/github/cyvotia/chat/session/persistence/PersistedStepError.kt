/*
 * Holds the error message recorded for a persisted step.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedStepError(
    var message: String,
)
