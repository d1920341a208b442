package com.github.cyvotia.chat.conversation.agent.context.skill.problems

import com.google.gson.annotations.SerializedName

/**
 * The span of a problem in the active document, serialized under "start" and "end".
 */
data class Range(
    @SerializedName("start")
    val start: Position,
    @SerializedName("end")
    val end: Position
)
