/*
 * Holds one tool call's name, JSON input and the ids that place it in a conversation.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.google.gson.JsonObject

data class ToolInvocationRequest(
    val name: String,
    val input: JsonObject?,
    val conversationId: String,
    val turnId: String,
    val toolCallId: String,
    val roundId: Number
) {
    /**
     * Built anew on each access; roundId is narrowed with toInt.
     */
    val identifier: ToolInvocationIdentifier
        get() = ToolInvocationIdentifier(
            conversationId,
            turnId,
            toolCallId,
            roundId.toInt()
        )
}
