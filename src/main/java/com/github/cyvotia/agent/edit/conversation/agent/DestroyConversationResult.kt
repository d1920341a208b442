/*
 * Outcome of destroying a conversation: either success, or an error that carries its cause.
 */
package com.github.cyvotia.agent.edit.conversation.agent

import com.github.cyvotia.platform.utils.PromiseRejectedException

sealed class DestroyConversationResult {
    object Success : DestroyConversationResult()
    open class Error(val cause: Throwable) : DestroyConversationResult()
    /**
     * The cause is always a new PromiseRejectedException.
     */
    class PromiseRejectedError : Error(PromiseRejectedException())
}
