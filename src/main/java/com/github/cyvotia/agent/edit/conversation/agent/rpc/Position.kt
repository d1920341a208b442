/*
 * A line and character pair that Gson maps to JSON fields of the same names.
 */
package com.github.cyvotia.agent.edit.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class Position(
    @SerializedName("line")
    val line: Int,
    @SerializedName("character")
    val character: Int,
)
