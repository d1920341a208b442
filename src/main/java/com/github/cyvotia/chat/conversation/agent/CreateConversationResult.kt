package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommandResponse
import com.github.cyvotia.platform.utils.PromiseRejectedException
import org.jetbrains.concurrency.CancellablePromise

/**
 * Represents the result of creating a conversation session.
 */
internal sealed class CreateConversationResult {
    /**
     * Represents a successful creation of a chat conversation.
     *
     * @param cancellablePromise The promise for the created conversation.
     */
    class Success(val cancellablePromise: CancellablePromise<ConversationCreateCommandResponse>) :
        CreateConversationResult()

    /**
     * Represents an error that occurred while trying to create a conversation.
     *
     * @param cause The cause that caused the error.
     */
    open class Error(val cause: Throwable) : CreateConversationResult()

    /**
     * Represents an error that occurred within the promise.
     * , i.e.  This is error of promise that caused the original error.
     */
    class PromiseRejectedError : Error(PromiseRejectedException())
}
