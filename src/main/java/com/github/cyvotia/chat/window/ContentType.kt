package com.github.cyvotia.chat.window

/**
 * Enumerates the content types within the Copilot Chat tool window.
 */
enum class ContentType {
    /**
     * Exactly one of these states applies at a time, and each has a matching is* predicate below,
     * so a new constant needs its own predicate.
     */
    LOADING,
    SIGN_IN,
    UNAUTHORIZED,
    PRECONDITIONS,
    CHAT_AND_EDITS;

    /**
     * Returns true if this content type is [LOADING].
     */
    fun isLoading(): Boolean = this == LOADING

    /**
     * Returns true if this content type is [SIGN_IN].
     */
    fun isSignIn(): Boolean = this == SIGN_IN

    /**
     * Returns true if this content type is [UNAUTHORIZED].
     */
    fun isUnauthorized(): Boolean = this == UNAUTHORIZED

    /**
     * Returns true if this content type is [PRECONDITIONS].
     */
    fun isPreconditions(): Boolean = this == PRECONDITIONS

    /**
     * Returns true if this content type is [CHAT_AND_EDITS].
     */
    fun isChatAndEdits(): Boolean = this == CHAT_AND_EDITS
}
