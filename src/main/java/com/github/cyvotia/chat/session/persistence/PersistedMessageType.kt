/*
 * Lists the three kinds of persisted message together with their lowercase stored names.
 */
package com.github.cyvotia.chat.session.persistence

enum class PersistedMessageType(val str: String) {
    WELCOME("welcome"), QUERY("query"), RESPONSE("response");

    companion object {
        fun fromString(str: String): PersistedMessageType? {
            // The lookup ignores case, so "QUERY" gives QUERY, while anything unrecognised gives
            // null.
            return when (str.lowercase()) {
                WELCOME.str -> WELCOME
                QUERY.str -> QUERY
                RESPONSE.str -> RESPONSE
                else -> null
            }
        }
    }
}
