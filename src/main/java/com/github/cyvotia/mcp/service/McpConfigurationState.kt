package com.github.cyvotia.mcp.service

/**
 * State class for MCP configuration persistence
 */
data class McpConfigurationState(
    var lastKnownTokens: List<String> = emptyList()
)
