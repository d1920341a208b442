package com.github.cyvotia.mcp.extension

import com.github.cyvotia.api.mcp.ExtInstalledMcpServerConfiguration
import com.github.cyvotia.api.mcp.McpServerProvider
import com.github.cyvotia.mcp.extension.installer.ExtensionPointServerInstaller
import com.github.cyvotia.mcp.extension.installer.ProviderEventProcessor
import com.github.cyvotia.mcp.extension.listener.ExtensionPointListenerManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger

/**
 * Core service for MCP extension point functionality.
 * Handles MCP server providers contributed through extension points.
 */
@Service(Service.Level.APP)
class McpExtensionService : Disposable.Default {
    companion object {
        /**
         * App-level service, so every project shares this one instance and its queued provider
         * events.
         */
        fun getInstance(): McpExtensionService {
            return ApplicationManager.getApplication().getService(McpExtensionService::class.java)
        }
    }

    private val logger = Logger.getInstance(McpExtensionService::class.java)

    // ==================== Core Components ====================

    /**
     * Event processor for handling provider events.
     * Passes discovered configurations to [handleNewConfiguration].
     */
    private val eventProcessor = ProviderEventProcessor(::handleNewConfiguration)

    /**
     * Listener manager for extension point events.
     * Reports added McpServerProvider extensions to [onProviderAdded].
     */
    private val listenerManager = ExtensionPointListenerManager(::onProviderAdded)

    /**
     * Server installer for MCP extension points.
     */
    private val serverInstaller = ExtensionPointServerInstaller(logger)

    /**
     * Starts extension point monitoring. Any Exception from initialize is logged and then
     * rethrown, so the caller still sees the failure.
     */
    fun enable() {
        logger.info("Enabling McpExtensionService")

        try {
            // Start listening for extension point events to monitor McpServerProvider extensions
            listenerManager.initialize()

            logger.info("McpExtensionService enabled successfully")
        } catch (e: Exception) {
            logger.error("Failed to enable McpExtensionService", e)
            throw e
        }
    }

    /**
     * Invoked when an extension point provider is added.
     *
     * Only queues the provider event with the event processor.
     */
    private fun onProviderAdded(provider: McpServerProvider, pluginId: String) {
        // Providers are only queued here. Configurations come back later through
        // handleNewConfiguration via the event processor.
        eventProcessor.queueProviderEvent(provider, pluginId)
    }

    /**
     * Callback to handle a newly discovered MCP configuration and install it.
     * This is called when an extension point discovers a configuration from a plugin.
     */
    private fun handleNewConfiguration(config: ExtInstalledMcpServerConfiguration, pluginId: String) {
        logger.info("Discovered MCP configuration from plugin: $pluginId")
        // Installation is handed off per discovered configuration, tagged with the contributing
        // plugin's id.
        serverInstaller.handleConfigurationInstallation(config, pluginId)
    }

}
