package com.github.cyvotia.mcp.agent.lsp

/**
 * Response to an elicitation request from an MCP server.
 *
 * @property action The action the user took
 * @property content The content of the response (optional)
 */
data class MCPElicitationResponse(
    val action: String,
    val content: Map<String, Any?>? = null
)
