package com.github.cyvotia.chat.conversation

import com.github.cyvotia.chat.session.SessionController

/**
 * The conversation service factory is responsible for creating a conversation service.
 */
interface ConversationServiceFactory {
    /**
     * Create a new conversation service.
     */
    fun create(chatSessionController: SessionController): ConversationService
}
