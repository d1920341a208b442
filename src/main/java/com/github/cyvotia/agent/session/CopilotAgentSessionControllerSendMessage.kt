/*
 * Sends a user message into the controller's session by handing it to the conversation service.
 * The caller's progress handlers and a message-bus handler are combined into the one handler that
 * reply progress is reported to.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.conversation.ConversationProgressHandler
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.conversation.CopilotAgentProgressHandler
import com.github.cyvotia.agent.conversation.merge
import com.github.cyvotia.agent.message.CopilotAgentMessage

internal suspend fun CopilotAgentSessionController.sendMessage(
    request: CopilotAgentMessage,
    vararg progressHandlers: ConversationProgressHandler<CopilotAgentConversationProgressEvent>
) {
    conversationService.onReply(
        session = session,
        message = request,
        handler = listOf(
            *progressHandlers,
            CopilotAgentProgressHandler(messageBus),
        ).merge()
    )
}
