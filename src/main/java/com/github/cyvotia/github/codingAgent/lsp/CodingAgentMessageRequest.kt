/*
 * Payload of a coding agent message, received as a JSON-RPC request and then published to
 * listeners.
 */
package com.github.cyvotia.github.codingAgent.lsp

data class CodingAgentMessageRequest(
    val title: String,
    val description: String,
    val prLink: String,
    val conversationId: String,
    val turnId: String
)
