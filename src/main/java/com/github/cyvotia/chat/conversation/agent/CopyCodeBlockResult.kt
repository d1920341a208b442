package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.platform.utils.PromiseRejectedException

/** Represents the result of copying code block. */
sealed class CopyCodeBlockResult {
    /** Represents successful copy of code block. */
    object Success : CopyCodeBlockResult()

    /**
     * Represents general error while copying code block.
     *
     * @param cause The cause that caused the error.
     */
    open class Error(val cause: Throwable) : CopyCodeBlockResult()

    /**
     * Represents error in promise. i.e. This is error of promise that caused the original error.
     */
    class PromiseRejectedError : Error(PromiseRejectedException())
}
