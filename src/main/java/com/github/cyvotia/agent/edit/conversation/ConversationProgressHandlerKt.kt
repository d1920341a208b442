/*
 * Adapts five lambdas into a ConversationProgressHandler, where each override passes its arguments
 * unchanged to the lambda parameter of the same name. completionJob is not overridden, so the
 * returned handler keeps the base class's null. The JvmName annotation fixes the holding JVM class
 * as ConversationProgressHandlerKt, which is the name Java callers use to reach this function.
 */
@file:JvmName("ConversationProgressHandlerKt")

package com.github.cyvotia.agent.edit.conversation

import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.CopilotEditsConversationResultItem
import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.EditConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.intellij.openapi.Disposable

fun conversationProgressHandler(
    onError: (EditConversationError) -> Unit,
    onPartialResult: (List<CopilotEditsConversationResultItem>) -> Unit,
    onComplete: (List<CopilotEditsConversationResultItem>) -> Unit,
    onBegin: (CopilotEditsConversationResultItem, Disposable) -> Unit,
    onUnauthorized: (Unauthorized) -> Unit,
): ConversationProgressHandler = object : ConversationProgressHandler() {
    override fun onError(error: EditConversationError) =
        onError(error)
    override fun onPartialResult(partialResult: List<CopilotEditsConversationResultItem>) =
        onPartialResult(partialResult)
    override fun onBegin(resultItem: CopilotEditsConversationResultItem, disposable: Disposable) =
        onBegin(resultItem, disposable)
    override fun onComplete(result: List<CopilotEditsConversationResultItem>) =
        onComplete(result)
    override fun onUnauthorized(unauthorized: Unauthorized) =
        onUnauthorized(unauthorized)
}
