/*
 * Holds optional MCP server configuration items; implementers that don't override this return
 * null.
 */
package com.github.cyvotia.api.mcp

interface ExtInstalledMcpServerConfiguration {
    fun getConfigurationItems(): List<ExtInstalledMcpServerConfigurationItem>? = null
}
