/*
 * A span between a start and an end Position, mapped by Gson to the start and end JSON fields.
 */
package com.github.cyvotia.agent.edit.conversation.agent.rpc

import com.github.cyvotia.chat.conversation.agent.rpc.Position
import com.google.gson.annotations.SerializedName

data class Range(
    @SerializedName("start")
    val start: Position,
    @SerializedName("end")
    val end: Position,
)
