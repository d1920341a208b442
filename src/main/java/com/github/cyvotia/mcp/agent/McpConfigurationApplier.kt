/*
 * Handles a change in the MCP server configuration by re-running the general settings page's apply
 * step, discarding any configuration error it raises.
 */
package com.github.cyvotia.mcp.agent

import com.github.cyvotia.lang.agent.McpConfigurationListener
import com.github.cyvotia.settings.general.GeneralConfigurable
import com.intellij.openapi.options.ConfigurationException

class McpConfigurationApplier : McpConfigurationListener {
    override fun onServersConfigurationChanged() {
        try {
            GeneralConfigurable().apply()
        } catch (_: ConfigurationException) {
        }
    }
}
