/*
 * Enumerates the outcome states of a persisted message, each paired with the lowercase string used
 * to store it.
 */
package com.github.cyvotia.chat.session.persistence

enum class PersistedMessageStatus(val str: String) {
    OK("ok"),
    ERROR("error"),
    FILTERED("filtered"),
    CANCELLED("cancelled");

    companion object {
        fun fromString(str: String): PersistedMessageStatus? {
            // Lowercases the input before matching, so "Error" maps to ERROR; unrecognised text
            // returns null instead of throwing.
            return when (str.lowercase()) {
                OK.str -> OK
                ERROR.str -> ERROR
                FILTERED.str -> FILTERED
                CANCELLED.str -> CANCELLED
                else -> null
            }
        }
    }
}
