package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * A position (line + character).
 */
data class Position(
    @SerializedName("line") val line: Int,
    @SerializedName("character") val character: Int,
)
