package com.github.cyvotia.chat.conversation.agent.context.skill.editor.current

import com.google.gson.annotations.SerializedName

/**
 * The selection of the current editor sent to the server, from [start] to [end] (zero-based lines and
 * characters).
 */
data class Selection(
    @SerializedName("start")
    val start: Position,
    @SerializedName("end")
    val end: Position,
)
