package com.github.cyvotia.chat.conversation

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationService
import com.github.cyvotia.chat.session.SessionController

/**
 * A factory for creating a conversation service using the Github Copilot agent.
 */
object CopilotConversationServiceFactory: ConversationServiceFactory {
    /**
     * Create a new conversation service.
     */
    override fun create(chatSessionController: SessionController): ConversationService =
        CopilotAgentConversationService(chatSessionController)
}
