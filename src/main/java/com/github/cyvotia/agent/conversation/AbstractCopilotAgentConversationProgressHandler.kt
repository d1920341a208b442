/*
 * Turns each progress event into a call to its own abstract callback, so subclasses write one
 * method per event kind instead of matching on events. The public entry point is on, which unpacks
 * each event's payload and passes it to that callback.
 */
package com.github.cyvotia.agent.conversation

import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue

abstract class AbstractCopilotAgentConversationProgressHandler :
    ConversationProgressHandler<CopilotAgentConversationProgressEvent> {
    override fun on(progressEvent: CopilotAgentConversationProgressEvent) {
        // Every subtype of the sealed event interface has a branch here. A new event kind needs
        // both a branch and a callback.
        when (progressEvent) {
            is CopilotAgentConversationProgressEvent.Error -> onError(progressEvent.error)
            is CopilotAgentConversationProgressEvent.Progress -> onProgress(progressEvent.progress)
            is CopilotAgentConversationProgressEvent.Complete -> onComplete(progressEvent.complete)
            // Begin and Cancel are singleton objects, so they are matched by equality rather than
            // with is.
            CopilotAgentConversationProgressEvent.Begin -> onBegin()
            is CopilotAgentConversationProgressEvent.Unauthorized -> onUnauthorized(progressEvent.unauthorized)
            is CopilotAgentConversationProgressEvent.SyncConversationId -> onSyncConversationId(progressEvent.conversationId)
            is CopilotAgentConversationProgressEvent.SyncModelInformation -> onSyncModelInformation(
                progressEvent.modelName,
                progressEvent.modelProvider,
                progressEvent.modelBillingMultiplier
            )

            CopilotAgentConversationProgressEvent.Cancel -> onCancel()
        }
    }

    protected abstract fun onError(error: ConversationError)

    protected abstract fun onProgress(progress: ConversationProgressValue)

    protected abstract fun onComplete(complete: ConversationProgressValue)

    protected abstract fun onBegin()

    protected abstract fun onUnauthorized(unauthorized: Unauthorized)

    protected abstract fun onSyncConversationId(conversationId: String)

    /**
     * All three model values are nullable and are passed on unchanged. The event's modelProvider
     * arrives here as modelProviderName.
     */
    protected abstract fun onSyncModelInformation(
        modelName: String?,
        modelProviderName: String?,
        modelBillingMultiplier: String?
    )

    protected abstract fun onCancel()
}
