/*
 * Holds one prompt template as deserialized by Gson from template replies, with optional MCP
 * prompt arguments and a list of scopes where it applies.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.mcp.McpPromptArgument
import com.google.gson.annotations.SerializedName

data class ConversationPromptTemplate(
    @SerializedName("id")
    val id: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("shortDescription")
    val shortDescription: String,
    @SerializedName("scopes")
    val scopes: List<String> = emptyList(),
    @SerializedName("arguments")
    val arguments: List<McpPromptArgument>? = null,
) {
    companion object {
        /**
         * Known scope values that may appear in scopes.
         */
        const val EDITOR_SCOPE = "editor"
        const val CHAT_PANEL_SCOPE = "chat-panel"
    }
}
