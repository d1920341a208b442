/*
 * Identifies one elicitation round by conversation, turn, tool call and round number.
 */
package com.github.cyvotia.mcp.agent.lsp

data class ElicitationInvocationIdentifier(
    val conversationId: String,
    val turnId: String,
    val toolCallId: String,
    val roundId: Int,
)
