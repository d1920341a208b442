package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Repository information format
 */
data class McpRegistryRepository(
    /** Repository URL for browsing/downloading */
    @SerializedName("url")
    val url: String,
    /** Repository hosting service identifier */
    @SerializedName("source")
    val source: String,
    /** Repository identifier from the hosting service */
    @SerializedName("id")
    val id: String?,
    /** Optional subfolder path within the repository */
    @SerializedName("subfolder")
    val subfolder: String?,
)
