/*
 * Holds one icon entry as Gson maps it from JSON; only src is non-null.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryIcon(
    @SerializedName("src") val src: String,
    @SerializedName("mimeType") val mimeType: String?,
    @SerializedName("sizes") val sizes: List<String>?,
    @SerializedName("theme") val theme: String?
)
