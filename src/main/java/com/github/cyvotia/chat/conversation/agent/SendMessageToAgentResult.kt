package com.github.cyvotia.chat.conversation.agent

import org.jetbrains.concurrency.CancellablePromise

/** Represents the result of sending a message to the agent. */
internal sealed class SendMessageToAgentResult {
    /**
     * Represents a successful message send operation.
     *
     * @param promise Represents a promise of the progress of the message send operation.
     */
    class Success<T>(val promise: CancellablePromise<T>) : SendMessageToAgentResult()

    /**
     * Represents an error that occurred while trying to send a message to the agent.
     *
     * @param cause The cause of the error either promise error or client error.
     */
    data class Error(val cause: Throwable) : SendMessageToAgentResult()
}
