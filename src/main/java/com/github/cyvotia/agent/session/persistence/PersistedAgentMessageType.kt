/*
 * Pairs each persisted message type with its lowercase string form.
 */
package com.github.cyvotia.agent.session.persistence

enum class PersistedAgentMessageType(val str: String) {
    QUERY("query"),
    RESPONSE("response"),
    WELCOME("welcome"),
    ;

    companion object {
        /**
         * Matches case-insensitively; unknown strings become QUERY rather than failing.
         */
        fun fromString(str: String) = when (str.lowercase()) {
            "query" -> QUERY
            "response" -> RESPONSE
            "welcome" -> WELCOME
            else -> QUERY
        }
    }
}
