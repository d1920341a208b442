/*
 * A document location as a line number and a character offset, decoded from JSON.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class Position(
    @SerializedName("line") val line: Int,
    @SerializedName("character") val character: Int
)
