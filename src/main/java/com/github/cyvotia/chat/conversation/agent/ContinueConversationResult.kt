/*
 * Holds the outcome of continuing a conversation: a cancellable promise of the turn response, or
 * an error with its cause.
 */
package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommandResponse
import com.github.cyvotia.platform.utils.PromiseRejectedException
import org.jetbrains.concurrency.CancellablePromise

sealed class ContinueConversationResult {
    class Success(val cancellablePromise: CancellablePromise<ConversationTurnCommandResponse>) : ContinueConversationResult()
    open class Error(val cause: Throwable) : ContinueConversationResult()
    /**
     * This is still an Error, with a new PromiseRejectedException as its cause, so matching on
     * Error also covers it.
     */
    class PromiseRejectedError : Error(PromiseRejectedException())
}
