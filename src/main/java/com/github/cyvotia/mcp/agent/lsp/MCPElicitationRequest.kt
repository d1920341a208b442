package com.github.cyvotia.mcp.agent.lsp

/**
 * Request from the agent to collect user input via MCP elicitation.
 */
data class MCPElicitationRequest(
    val mcpServer: String,
    val message: String,
    val requestedSchema: MCPElicitationSchema,
    val conversationId: String,
    val turnId: String,
    val toolCallId: String,
    val roundId: Number,
) {
    /**
     * Computes the elicitation invocation identifier from request fields.
     */
    val identifier: ElicitationInvocationIdentifier
        get() = ElicitationInvocationIdentifier(
            conversationId = conversationId,
            turnId = turnId,
            toolCallId = toolCallId,
            roundId = roundId.toInt()
        )
}
