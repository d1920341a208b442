package com.github.cyvotia.chat.precondition

/**
 * A precondition that ensures a valid token exists for a specific [githubAppId].
 *
 * @property status Whether the precondition is passed/not passed.
 * @property githubAppId The id of an app associated with the token.
 * @see ChatPreconditions
 */
data class ChatTokenPrecondition(val status: ChatPreconditionStatus, val githubAppId: String?) {

    /**
     * Conversion falls back to this value when results hold no token precondition. Its githubAppId
     * is null.
     */
    companion object {
        /** A token precondition instance for when the value is unknown. */
        val UNKNOWN = ChatTokenPrecondition(ChatPreconditionStatus.UNKNOWN, null)
    }
}
