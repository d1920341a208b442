/*
 * Base class for receiving the stages of an edit conversation: a begin with a Disposable, partial
 * and final result lists, errors and an unauthorized response. Every callback has an empty body,
 * so subclasses override only what they need, and completionJob returns null unless overridden.
 */
package com.github.cyvotia.agent.edit.conversation

import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.CopilotEditsConversationResultItem
import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.EditConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.intellij.openapi.Disposable
import kotlinx.coroutines.Job

abstract class ConversationProgressHandler {
    open fun onPartialResult(partialResult: List<CopilotEditsConversationResultItem>) {}
    open fun onComplete(result: List<CopilotEditsConversationResultItem>) {}
    open fun onError(error: EditConversationError) {}
    open fun completionJob(): Job? { return null }
    open fun onBegin(resultItem: CopilotEditsConversationResultItem, disposable: Disposable) {}
    open fun onUnauthorized(unauthorized: Unauthorized) {}
}
