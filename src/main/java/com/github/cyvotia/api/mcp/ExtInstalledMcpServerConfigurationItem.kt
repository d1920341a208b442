/*
 * Describes one MCP server entry by its server name, description and configuration string.
 */
package com.github.cyvotia.api.mcp

interface ExtInstalledMcpServerConfigurationItem {
    fun getMcpServerName(): String

    fun getDescription(): String

    fun getConfigString(): String
}
