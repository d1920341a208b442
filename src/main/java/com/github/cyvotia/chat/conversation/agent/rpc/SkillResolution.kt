/*
 * Holds one skill's resolution as a Gson-mapped record: a required skill id and resolution string,
 * plus optional files and timing and count figures.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * Every field after resolution defaults to null, so callers must null-check files and each metric
 * before use.
 */
data class SkillResolution(
    @SerializedName("skillId")
    val skillId: String,
    @SerializedName("resolution")
    val resolution: String,
    @SerializedName("files")
    val files: List<SkillResolutionFile>? = null,
    @SerializedName("tokensPreEliding")
    val tokensPreEliding: Long? = null,
    @SerializedName("resolutionTimeMs")
    val resolutionTimeMs: Long? = null,
    @SerializedName("processingTimeMs")
    val processingTimeMs: Long? = null,
    @SerializedName("fileCount")
    val fileCount: Long? = null,
    @SerializedName("chunkCount")
    val chunkCount: Long? = null,
    @SerializedName("chunkingTimeMs")
    val chunkingTimeMs: Long? = null,
    @SerializedName("rankingTimeMs")
    val rankingTimeMs: Long? = null,
)
