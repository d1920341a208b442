package com.github.cyvotia.chat.conversation.agent.context

/**
 * Represents a response containing conversation context model
 * Response could be successfully resolved skill or an error
 */
interface ConversationContextResponse
