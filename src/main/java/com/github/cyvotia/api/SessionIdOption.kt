package com.github.cyvotia.api

/**
 * Represents which chat session to use for a query execution.
 */
sealed interface SessionIdOption {
    object NewSession : SessionIdOption
    /**
     * This is the default when no session option is set.
     */
    object CurrentSession : SessionIdOption
    data class ExistingSession(val sessionId: String) : SessionIdOption
}
