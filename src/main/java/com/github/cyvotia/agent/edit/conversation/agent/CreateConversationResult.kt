/*
 * Outcome of creating an agent conversation: Success wraps the request's cancellable promise of
 * result items, and Error holds the thrown cause. PromiseRejectedError covers a promise that was
 * already rejected.
 */
package com.github.cyvotia.agent.edit.conversation.agent

import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.CopilotEditsConversationResultItem
import com.github.cyvotia.platform.utils.PromiseRejectedException
import org.jetbrains.concurrency.CancellablePromise

sealed class CreateConversationResult {
    class Success(val cancellablePromise: CancellablePromise<List<CopilotEditsConversationResultItem>>) :
        CreateConversationResult()

    open class Error(val cause: Throwable) : CreateConversationResult()

    class PromiseRejectedError : Error(PromiseRejectedException())
}
