package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.platform.utils.PromiseRejectedException

/**
 * Represents the result of destroying a conversation session.
 */
sealed class DestroyConversationResult {
    /** Represents a successful destruction of a chat conversation. */
    object Success : DestroyConversationResult()

    /**
     * Represents an error that occurred while trying to destroy a conversation.
     *
     * @param cause The cause that caused the error.
     */
    open class Error(val cause: Throwable) : DestroyConversationResult()

    /**
     * Represents an error that occurred within the promise.
     * , i.e.  This is error of promise that caused the original error.
     */
    class PromiseRejectedError : Error(PromiseRejectedException())
}
