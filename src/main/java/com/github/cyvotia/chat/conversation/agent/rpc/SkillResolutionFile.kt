/*
 * One file entry of a skill resolution: its uri and status, plus an optional range.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class SkillResolutionFile(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("range")
    val range: SkillResolutionFileRange? = null,
)
