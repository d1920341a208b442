package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.platform.utils.PromiseRejectedException

/** Represents the result of inserting code block. */
sealed class InsertCodeBlockResult {
    /** Represents successful insertion of code block. */
    object Success : InsertCodeBlockResult()

    /**
     * Represents an error that occurred while trying to insert code block.
     *
     * @param cause The cause that caused the error.
     */
    open class Error(val cause: Throwable) : InsertCodeBlockResult()

    /**
     * Represents an error that occurred within the promise.
     * , i.e.  This is error of promise that caused the original error.
     */
    class PromiseRejectedError : Error(PromiseRejectedException())
}
