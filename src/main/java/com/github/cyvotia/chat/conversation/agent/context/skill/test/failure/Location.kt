package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.google.gson.annotations.SerializedName

/**
 * Wire form of a test's span in its file, from start to end position.
 */
data class Location(
    @SerializedName("start") val startPosition: Position,
    @SerializedName("end") val endPosition: Position
)
