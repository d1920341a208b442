/*
 * Reply to model listing: both models and message may be absent, so callers must handle null.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.google.gson.annotations.SerializedName

data class BYOKListModelsResponse(
    @SerializedName("models")
    val models: List<BYOKModel>? = null,

    @SerializedName("message")
    val message: String? = null
)
