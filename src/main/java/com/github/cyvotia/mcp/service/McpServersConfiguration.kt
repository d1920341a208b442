/*
 * Pairs configuration text with a flag saying whether that text is valid.
 */
package com.github.cyvotia.mcp.service

data class McpServersConfiguration(val valid: Boolean, val content: String)
