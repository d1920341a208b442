/*
 * Models an agent's confirmation prompt: slug, type, title, message, and a confirmation map whose
 * key and value types are left open.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class ConfirmationRequest(
    @SerializedName("agentSlug") val agentSlug: String,
    @SerializedName("type") val type: String,
    @SerializedName("title") val title: String,
    @SerializedName("message") val message: String,
    @SerializedName("confirmation") val confirmation: Map<*, *>)
