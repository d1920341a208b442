/*
 * Describes a tool offered to a language model for Gson serialization; type defaults to "client".
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class LanguageModelTool(
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("inputSchema")
    val inputSchema: Map<String, Any>? = null,
    @SerializedName("confirmationMessages")
    val confirmationMessages: Map<String, Any>? = null,
    @SerializedName("type")
    val type: String? = "client",
    val status: String? = null,
) {
    /**
     * True only for an exact "enabled" status, so null means disabled.
     */
    val isEnabled: Boolean get() = status == "enabled"
}
