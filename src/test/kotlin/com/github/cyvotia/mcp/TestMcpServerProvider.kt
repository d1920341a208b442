/*
 * Supplies one extension-installed MCP server, read from a system property, so tests can offer a
 * server without mcp.json. getConfigs splits the property value at the first '=' into the server
 * name and its config string and returns it as a single item; when the property is unset it
 * returns null.
 */
package com.github.cyvotia.mcp

import com.github.cyvotia.api.mcp.ExtInstalledMcpServerConfiguration
import com.github.cyvotia.api.mcp.ExtInstalledMcpServerConfigurationItem
import com.github.cyvotia.api.mcp.McpServerProvider

/** The test plug-in's provider: offers the server in [CONFIG_PROPERTY] (name=config JSON), nothing when unset. */
class TestMcpServerProvider : McpServerProvider {
    companion object {
        const val CONFIG_PROPERTY = "test.mcp.provider.server"
    }

    override suspend fun getConfigs(): ExtInstalledMcpServerConfiguration? {
        // limit = 2 keeps any '=' inside the JSON: "x={\"a\":\"b=c\"}" gives name "x" and config
        // {"a":"b=c"}. A value without '=' has no second part, so the destructuring throws.
        val (name, config) = System.getProperty(CONFIG_PROPERTY)?.split("=", limit = 2) ?: return null
        return object : ExtInstalledMcpServerConfiguration {
            override fun getConfigurationItems() = listOf(object : ExtInstalledMcpServerConfigurationItem {
                override fun getMcpServerName() = name
                override fun getDescription() = "A server of the test plug-in"
                override fun getConfigString() = config
            })
        }
    }
}
