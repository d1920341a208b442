package com.github.cyvotia.chat.conversation.agent.context.skill.problems

import com.google.gson.annotations.SerializedName

/**
 * Position represents 0-based line and character offsets.
 */
data class Position(
    @SerializedName("line")
    val line: Int,
    @SerializedName("character")
    val character: Int
)
