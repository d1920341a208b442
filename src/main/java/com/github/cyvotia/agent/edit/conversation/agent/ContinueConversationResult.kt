/*
 * Outcome of continuing a conversation: Success carries the cancellable promise of result items,
 * and Error carries the failing Throwable. PromiseRejectedError subclasses Error with a fresh
 * PromiseRejectedException as its cause, so matching Error also catches it.
 */
package com.github.cyvotia.agent.edit.conversation.agent

import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.CopilotEditsConversationResultItem
import com.github.cyvotia.platform.utils.PromiseRejectedException
import org.jetbrains.concurrency.CancellablePromise

sealed class ContinueConversationResult {
    class PromiseRejectedError :
        Error(PromiseRejectedException())

    class Success(
        val cancellablePromise: CancellablePromise<List<CopilotEditsConversationResultItem>>,
    ) : ContinueConversationResult()

    open class Error(val cause: Throwable) : ContinueConversationResult()
}
