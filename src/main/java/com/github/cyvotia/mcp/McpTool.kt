package com.github.cyvotia.mcp

import com.google.gson.annotations.SerializedName

data class McpTool(
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("inputSchema")
    val inputSchema: McpToolInputSchema,
    @SerializedName("_status")
    val status: String = "enabled"
) {
    /**
     * Only the exact, case-sensitive "enabled" counts; any other _status means disabled. A
     * missing _status, which Gson leaves null, means enabled.
     */
    val isEnabled: Boolean
        get() = (status as String?)?.let { it == "enabled" } ?: true
}
