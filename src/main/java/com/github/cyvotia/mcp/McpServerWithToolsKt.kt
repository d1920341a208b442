/*
 * Copies servers with new tool, resource and template objects and their own auth info; a null
 * resource or template list becomes empty.
 */
package com.github.cyvotia.mcp

fun McpServerWithTools.deepCopy(): McpServerWithTools {
    return copy(
        tools = tools.map { it.copy() },
        resources = resources?.map { it.copy() } ?: emptyList(),
        resourceTemplates = resourceTemplates?.map { it.copy() } ?: emptyList(),
        authInfo = authInfo?.copy()
    )
}

fun List<McpServerWithTools>.deepCopy(): List<McpServerWithTools> {
    return this.map { it.deepCopy() }
}
