package com.github.cyvotia.chat.conversation

import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.intellij.openapi.Disposable

/**
 * A callback interface for conversation progress events.
 */
abstract class ConversationProgressHandler {
    /**
     * Called when an error occurs during the conversation.
     */
    open fun onError(error: ConversationError) {}

    /**
     * Called when there is progress in the conversation.
     */
    open fun onProgress(progress: ConversationProgressValue) {}

    /**
     * Called when the conversation completes successfully.
     */
    open fun onComplete(progress: ConversationProgressValue) {}

    /**
     * Called when the conversation begins.
     */
    open fun onBegin(disposable: Disposable) {}

    /**
     * Called when the user is not authorized to perform the conversation.
     */
    open fun onUnauthorized(unauthorized: Unauthorized) {}
}
