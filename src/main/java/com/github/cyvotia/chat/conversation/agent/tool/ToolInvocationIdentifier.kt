/*
 * Names one tool call by conversation, turn, call id and round, and equality compares all four.
 */
package com.github.cyvotia.chat.conversation.agent.tool

data class ToolInvocationIdentifier(
    val conversationId: String,
    val turnId: String,
    val toolCallId: String,
    val roundId: Int,
)
