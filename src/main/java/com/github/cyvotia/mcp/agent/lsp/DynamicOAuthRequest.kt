/*
 * A dynamic OAuth prompt: its title, an optional header, detail text and input fields.
 */
package com.github.cyvotia.mcp.agent.lsp

data class DynamicOAuthRequest(
    val title: String,
    val header: String?,
    val detail: String,
    val inputs: List<DynamicOAuthInput>
)
