/*
 * Registry status and timestamps kept as unparsed strings; every field is nullable, so any may be
 * absent from the JSON.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryOfficial(
    @SerializedName("status")
    val status: String?,
    @SerializedName("publishedAt")
    val publishedAt: String?,
    @SerializedName("updatedAt")
    val updatedAt: String?,
    @SerializedName("isLatest")
    val isLatest: Boolean?
)
