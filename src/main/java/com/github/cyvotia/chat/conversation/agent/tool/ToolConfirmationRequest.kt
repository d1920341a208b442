/*
 * Holds the fields of a request to confirm one tool call.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.google.gson.JsonObject

data class ToolConfirmationRequest(
    val name: String,
    val title: String,
    val message: String,
    val input: JsonObject?,
    val conversationId: String,
    val turnId: String,
    val toolCallId: String,
    val roundId: Number,
) {
    /**
     * Built on each read; roundId is narrowed with toInt, so a round of 2.7 becomes 2.
     */
    val identifier: ToolInvocationIdentifier
        get() = ToolInvocationIdentifier(conversationId, turnId, toolCallId, roundId.toInt())
}
