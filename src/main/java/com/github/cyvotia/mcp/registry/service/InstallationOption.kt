package com.github.cyvotia.mcp.registry.service

import com.google.gson.JsonObject

/**
 * Represents an installation option for an MCP server
 */
data class InstallationOption(
    val displayName: String,
    val description: String,
    val config: JsonObject,
    val isDefault: Boolean = false
)
