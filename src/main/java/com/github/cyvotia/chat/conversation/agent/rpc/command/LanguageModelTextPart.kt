package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * One text part of a tool result, as the language model receives it.
 */
data class LanguageModelTextPart(
    @SerializedName("value")
    val value: String
)
