/*
 * Carries the reply to a confirmation: the agent slug, a state string, and a confirmation map with
 * unspecified key and value types.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class ConfirmationResponse(
    @SerializedName("agentSlug") val agentSlug: String,
    @SerializedName("state") val state: String,
    @SerializedName("confirmation") val confirmation: Map<*, *>)
