/*
 * Who named a session, each constant carrying its lowercase string form.
 */
package com.github.cyvotia.chat.session.persistence

enum class PersistedChatSessionNameSource(val value: String) {
    USER("user"),
    COPILOT("copilot");

    companion object {
        /**
         * Lowercases the input first, so "User" yields USER; any unknown string yields null
         * instead of throwing.
         */
        fun fromString(str: String): PersistedChatSessionNameSource? {
            return when (str.lowercase()) {
                USER.value -> USER
                COPILOT.value -> COPILOT
                else -> null
            }
        }
    }
}
