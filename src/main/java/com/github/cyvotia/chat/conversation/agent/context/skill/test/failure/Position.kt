/*
 * Line and character pair that Gson serializes under the names line and character.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.google.gson.annotations.SerializedName

data class Position(
    @SerializedName("line") val line: Int,
    @SerializedName("character") val character: Int
)
