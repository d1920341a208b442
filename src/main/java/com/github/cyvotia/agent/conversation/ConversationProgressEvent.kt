package com.github.cyvotia.agent.conversation

/**
 * Represents an event associated with the progression of a conversation.
 */
interface ConversationProgressEvent
