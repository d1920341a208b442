/*
 * Paging data of a registry reply; nextCursor and count may both be null.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryMetadata(
    @SerializedName("nextCursor")
    val nextCursor: String?,
    @SerializedName("count")
    val count: Int?
)
