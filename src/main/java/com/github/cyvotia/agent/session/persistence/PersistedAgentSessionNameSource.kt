/*
 * Maps a stored string to the source of a session's name.
 */
package com.github.cyvotia.agent.session.persistence

/**
 * 会话名称来源
 */
enum class PersistedAgentSessionNameSource(val value: String) {
    USER("user"),
    COPILOT("copilot");

    companion object {
        /**
         * Matching ignores case, and any unrecognised string such as "bot" falls back to COPILOT
         * instead of failing.
         */
        fun fromString(str: String): PersistedAgentSessionNameSource =
            when (str.lowercase()) {
                USER.value -> USER
                COPILOT.value -> COPILOT
                else -> COPILOT
            }
    }
}
