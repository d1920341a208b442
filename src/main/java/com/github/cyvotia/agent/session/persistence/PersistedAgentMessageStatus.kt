/*
 * Pairs each persisted message status with its lowercase string form.
 */
package com.github.cyvotia.agent.session.persistence

enum class PersistedAgentMessageStatus(val str: String) {
    OK("ok"),
    ERROR("error"),
    FILTERED("filtered"),
    CANCELLED("cancelled"),
    ;

    companion object {
        /**
         * Matches case-insensitively; any unrecognized string, even an empty one, falls back to
         * OK.
         */
        fun fromString(str: String) = when (str.lowercase()) {
            "ok" -> OK
            "error" -> ERROR
            "filtered" -> FILTERED
            "cancelled" -> CANCELLED
            else -> OK
        }
    }
}
