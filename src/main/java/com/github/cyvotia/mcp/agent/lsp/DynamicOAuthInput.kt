package com.github.cyvotia.mcp.agent.lsp

/**
 * An input field of a dynamic OAuth request
 */
data class DynamicOAuthInput(
    val title: String,
    val value: String,
    val description: String,
    val placeholder: String,
    val required: Boolean
)
