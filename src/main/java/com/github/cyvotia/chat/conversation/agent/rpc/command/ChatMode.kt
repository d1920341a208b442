/*
 * Holds a chat mode as decoded by Gson and classifies it by its free-form kind string rather than
 * by the ChatModeKind enum. Every check here compares exact, case-sensitive text.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class ChatMode(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("kind") val kind: String,
    @SerializedName("isBuiltIn") val isBuiltIn: Boolean,
    @SerializedName("uri") val uri: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("customTools") val customTools: List<String>? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("handOffs") val handOffs: List<HandOff>? = null
) {

    /**
     * Returns false for "agent" or any other casing.
     */
    fun isAgentKind(): Boolean = kind == "Agent"
    fun isEditKind(): Boolean = kind == "Edit"
    fun isAskKind(): Boolean = kind == "Ask"
    fun convertToLegacyChatMode(): com.github.cyvotia.chat.input.ChatMode {
        // Unknown kinds, other casings included, fall back to Agent rather than failing.
        return when (kind) {
            "Ask" -> com.github.cyvotia.chat.input.ChatMode.Ask
            "Edit" -> com.github.cyvotia.chat.input.ChatMode.Edit
            "Agent" -> com.github.cyvotia.chat.input.ChatMode.Agent
            else -> com.github.cyvotia.chat.input.ChatMode.Agent
        }
    }
}
