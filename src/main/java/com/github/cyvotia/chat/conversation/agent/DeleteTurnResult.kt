package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.platform.utils.PromiseRejectedException

/**
 * Represents the result of deleting a turn.
 */
sealed class DeleteTurnResult {
    /**
     * Represents a successful deletion of a turn.
     */
    object Success : DeleteTurnResult()

    /**
     * Represents an error that occurred while trying to delete a turn.
     */
    open class Error(val cause: Throwable) : DeleteTurnResult()

    /**
     * Represents an error that occurred within the promise.
     * , i.e.  This is error of promise that caused the original error.
     */
    class PromiseRejectedError : Error(PromiseRejectedException())
}
