/*
 * Stateless singleton factory whose create wraps the given controller in a new
 * CopilotAgentConversationService on every call.
 */
package com.github.cyvotia.agent.edit.conversation

import com.github.cyvotia.agent.edit.conversation.agent.CopilotAgentConversationService
import com.github.cyvotia.agent.edit.session.SessionController

object CopilotConversationServiceFactory : ConversationServiceFactory {
    override fun create(editSessionController: SessionController): ConversationService =
        CopilotAgentConversationService(editSessionController)
}
