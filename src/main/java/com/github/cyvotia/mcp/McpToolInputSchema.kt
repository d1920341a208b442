/*
 * Gson-mapped input schema of a tool: its type, property map, required names and title.
 */
package com.github.cyvotia.mcp

import com.google.gson.annotations.SerializedName

data class McpToolInputSchema(
    @SerializedName("type")
    val type: String,
    @SerializedName("properties")
    val properties: Map<String, Any>,
    @SerializedName("required")
    val required: List<String>,
    @SerializedName("title")
    val title: String
)
