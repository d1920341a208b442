/*
 * A start and end position pair; both are required, though SkillResolutionFile may omit the range.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class SkillResolutionFileRange(
    @SerializedName("start")
    val start: SkillResolutionFilePosition,
    @SerializedName("end")
    val end: SkillResolutionFilePosition,
)
