/*
 * A line and character pair, used as either end of a file range.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class SkillResolutionFilePosition(
    @SerializedName("line")
    val line: Int,
    @SerializedName("character")
    val character: Int,
)
