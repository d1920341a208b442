/*
 * Defines the closed set of progress events an agent conversation emits. Begin and cancel are
 * payload-free singletons. Data classes carry an error, a progress or completion value, an
 * authorization failure, a conversation id, or model details.
 */
package com.github.cyvotia.agent.conversation

import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue

sealed interface CopilotAgentConversationProgressEvent : ConversationProgressEvent {
    data object Begin : CopilotAgentConversationProgressEvent
    data object Cancel : CopilotAgentConversationProgressEvent

    data class Error(val error: ConversationError) : CopilotAgentConversationProgressEvent
    data class Progress(val progress: ConversationProgressValue) : CopilotAgentConversationProgressEvent
    data class Complete(val complete: ConversationProgressValue) : CopilotAgentConversationProgressEvent
    /**
     * The fully qualified type is required because inside this interface the nested Unauthorized
     * class shadows the rpc type of the same name.
     */
    data class Unauthorized(val unauthorized: com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized) : CopilotAgentConversationProgressEvent
    data class SyncConversationId(val conversationId: String) : CopilotAgentConversationProgressEvent
    data class SyncModelInformation(
        val modelName: String?,
        val modelProvider: String?,
        val modelBillingMultiplier: String?
    ) : CopilotAgentConversationProgressEvent
}
