/*
 * Adapts five lambdas into a ConversationProgressHandler, so callers can give every callback
 * inline instead of writing a subclass. The JvmName annotation fixes the name of the Java class
 * that holds this top-level factory function.
 */
@file:JvmName("ConversationProgressHandlerKt")

package com.github.cyvotia.chat.conversation

import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.intellij.openapi.Disposable

/**
 * A factory function for creating a ConversationProgressHandler.
 */
fun conversationProgressHandler(
    onError: (error: ConversationError) -> Unit,
    onProgress: (progress: ConversationProgressValue) -> Unit,
    onComplete: (progress: ConversationProgressValue) -> Unit,
    onBegin: (disposable: Disposable) -> Unit,
    onUnauthorized: (unauthorized: Unauthorized) -> Unit
): ConversationProgressHandler = object: ConversationProgressHandler() {
    // Each override passes its argument unchanged to the captured lambda of the same name. All
    // five lambdas are required, so none of the base class's empty defaults remain in effect.
    override fun onError(error: ConversationError) = onError.invoke(error)
    override fun onProgress(progress: ConversationProgressValue) = onProgress.invoke(progress)
    override fun onBegin(disposable: Disposable) = onBegin.invoke(disposable)
    override fun onComplete(progress: ConversationProgressValue) = onComplete.invoke(progress)
    override fun onUnauthorized(unauthorized: Unauthorized) = onUnauthorized.invoke(unauthorized)
}
