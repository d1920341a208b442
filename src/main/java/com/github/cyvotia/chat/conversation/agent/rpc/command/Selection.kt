package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * A range in a document, from [start] to [end] (zero-based lines and characters), as the server
 * sends it for review comments.
 */
data class Selection(
    @SerializedName("start") val start: Position,
    @SerializedName("end") val end: Position
)
