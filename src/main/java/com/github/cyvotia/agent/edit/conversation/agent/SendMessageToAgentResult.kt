/*
 * Outcome of sending a message to the agent: a cancellable promise of the result, or the failure
 * cause.
 */
package com.github.cyvotia.agent.edit.conversation.agent

import org.jetbrains.concurrency.CancellablePromise

internal sealed class SendMessageToAgentResult {
    /**
     * T is not part of the sealed type, so callers see only Success and must know T themselves.
     */
    class Success<T>(val promise: CancellablePromise<T>) : SendMessageToAgentResult()
    data class Error(val cause: Throwable) : SendMessageToAgentResult()
}
