/*
 * Records one step's id, title and status, leaving description and error null when absent.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedStep(
    val id: String,
    val title: String,
    val description: String? = null,
    val status: String,
    val error: PersistedStepError? = null,
)
