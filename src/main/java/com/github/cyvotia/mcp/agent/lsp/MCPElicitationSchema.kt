package com.github.cyvotia.mcp.agent.lsp

/**
 * Schema of an MCP elicitation request.
 */
data class MCPElicitationSchema(
    /** The type of the schema object. */
    val type: String,
    /** Map of property names to their schema definitions. */
    val properties: Map<String, Map<String, Any?>>,
    /** List of required property names. */
    val required: List<String>? = null
)
