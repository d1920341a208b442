/*
 * Optional integer quotas for chat and completions; either is null when the JSON omits it.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class Quotas(
    @SerializedName("chat") val chat: Int? = null,
    @SerializedName("completions") val completions: Int? = null
)
