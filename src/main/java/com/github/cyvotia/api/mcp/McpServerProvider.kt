package com.github.cyvotia.api.mcp

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Allows plugins to provide their own MCP Server configuration.
 *
 * @see EP_NAME
 */
interface McpServerProvider {
    /**
     * Returns the MCP Server configuration.
     */
    suspend fun getConfigs(): ExtInstalledMcpServerConfiguration?

    companion object {
        // Plugins register implementations under this ID, so renaming it detaches every existing
        // registration.
        val EP_NAME: ExtensionPointName<McpServerProvider> =
            ExtensionPointName.create("com.github.cyvotia.api.mcp.mcpServerProvider")
    }
}
