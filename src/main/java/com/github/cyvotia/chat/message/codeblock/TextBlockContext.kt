package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.message.ChatMessage

/**
 * Context for text block operations within the chat message.
 * Encapsulates common dependencies passed through the component hierarchy.
 */
data class TextBlockContext(
    val content: String,
    val conversationService: ConversationService,
    val chatMessage: ChatMessage,
    val codeBlockIndex: Int,
    val totalCharacters: Int,
)
