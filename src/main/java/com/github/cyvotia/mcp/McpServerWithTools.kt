/*
 * Gson-mapped record of one MCP server: its name, status and tools, plus optional resources,
 * resource templates, auth info, error, prompts and registry info.
 */
package com.github.cyvotia.mcp

import com.google.gson.annotations.SerializedName

/**
 * Absent JSON keys may arrive as null despite the empty-list defaults, so readers must null-check
 * them.
 */
data class McpServerWithTools(
    @SerializedName("name")
    val name: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("tools")
    val tools: List<McpTool>,
    @SerializedName("resources")
    val resources: List<McpResource>? = emptyList(),
    @SerializedName("resourceTemplates")
    val resourceTemplates: List<McpResourceTemplate>? = emptyList(),
    @SerializedName("authInfo")
    val authInfo: ManagedServerAuthInfo? = null,
    @SerializedName("error")
    val error: String? = null,
    @SerializedName("prompts")
    val prompts: List<McpPrompt>? = null,
    @SerializedName("registryInfo")
    val registryInfo: String? = null
)
