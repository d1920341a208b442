package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.platform.utils.PromiseRejectedException

/**
 * Represents the result of rating a conversation message.
 */
sealed class RateConversationMessageResult {
    /** Represents a successful rating of a conversation message. */
    object Success : RateConversationMessageResult()

    /**
     * Represents an error that occurred while trying to rate a conversation message.
     *
     * @param cause The cause that caused the error.
     */
    open class Error(val cause: Throwable) : RateConversationMessageResult()

    /**
     * Represents an error that occurred within the promise.
     * , i.e.  This is error of promise that caused the original error.
     */
    class PromiseRejectedError : Error(PromiseRejectedException())
}
