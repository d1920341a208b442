/*
 * Holds a hand-off entry with a label, target agent and prompt; the constructor default for send
 * is false.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class HandOff(
    @SerializedName("label") val label: String,
    @SerializedName("agent") val agent: String,
    @SerializedName("prompt") val prompt: String,
    @SerializedName("send") val send: Boolean = false
)
