/*
 * Discovers MCP server providers through the McpServerProvider extension point and hands each one
 * to onProviderAdded together with its owning plugin ID, but only when that ID is in
 * ALLOWED_PLUGIN_IDS. initialize runs its work once: it first passes on providers that are already
 * registered, then attaches a listener for ones added later, so providers present at startup and
 * those loaded afterwards both reach the callback. Existing providers get their plugin ID from
 * their class, while added ones get it from the descriptor the platform supplies. Removals are
 * only logged.
 */
package com.github.cyvotia.mcp.extension.listener

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.api.mcp.McpServerProvider
import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.PluginDescriptor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages extension point listeners for MCP server discovery.
 * Listens for new MCP providers registered by other plugins.
 */
class ExtensionPointListenerManager(
    private val onProviderAdded: (McpServerProvider, String) -> Unit
) {

    /**
     * Providers from any plugin ID outside this set are logged and never passed to the callback.
     */
    companion object {
        // Allowed plugin IDs
        private val ALLOWED_PLUGIN_IDS = setOf(
            "com.github.cyvotia.appmod"
        )
    }

    private val logger = Logger.getInstance(ExtensionPointListenerManager::class.java)
    /**
     * Flips to true on the first initialize call and goes back to false if that call fails, so a
     * later call can retry.
     */
    private val isInitialized = AtomicBoolean(false)

    /**
     * Initializes extension point monitoring
     */
    fun initialize() {
        // compareAndSet lets only one caller through, even when several call at once; every other
        // caller returns at once.
        if (!isInitialized.compareAndSet(false, true)) {
            logger.debug("ExtensionPointListenerManager already initialized")
            return
        }

        logger.info("Initializing extension point monitoring")

        try {
            // Load existing providers
            loadExistingProviders()

            // Register listener for future provider changes
            registerExtensionPointListeners()

            logger.info("Extension point monitoring initialized successfully")

        } catch (e: Exception) {
            logger.error("Failed to initialize extension point monitoring", e)
            // A retry starts again from loadExistingProviders, so the callback can receive a
            // provider it already got before the failure.
            isInitialized.set(false)
            throw e
        }
    }

    /**
     * Loads existing MCP providers from extension point
     */
    private fun loadExistingProviders() {
        // A snapshot of providers registered now; providers added later arrive through the
        // listener instead.
        val existingProviders = McpServerProvider.EP_NAME.extensionList
        logger.info("Found ${existingProviders.size} existing MCP providers")

        existingProviders.forEach { provider ->
            val pluginId = extractPluginId(provider)
            // A null ID means no plugin could be found for the provider's class, and that provider
            // is skipped with a warning.
            if (pluginId != null && pluginId in ALLOWED_PLUGIN_IDS) {
                logger.info("Loading MCP provider from plugin: $pluginId")
                onProviderAdded(provider, pluginId)
            } else if (pluginId != null) {
                logger.warn("Ignoring MCP provider from non-whitelisted plugin: $pluginId")
            } else {
                logger.warn("Unable to determine plugin ID for provider: ${provider.javaClass.name}")
            }
        }
    }

    /**
     * Registers listener for extension point changes
     */
    private fun registerExtensionPointListeners() {
        // Registered with CopilotPluginService as its parent disposable, so the listener stays
        // attached only as long as that service.
        val listener = object : ExtensionPointListener<McpServerProvider> {
            override fun extensionAdded(extension: McpServerProvider, pluginDescriptor: PluginDescriptor) {
                val pluginId = pluginDescriptor.pluginId.idString
                if (pluginId in ALLOWED_PLUGIN_IDS) {
                    logger.info("New MCP provider added from plugin: $pluginId")
                    onProviderAdded(extension, pluginId)
                } else {
                    logger.warn("Ignoring MCP provider from non-whitelisted plugin: $pluginId")
                }
            }

            // The callback is not told about removals, so whatever received the provider keeps it.
            override fun extensionRemoved(extension: McpServerProvider, pluginDescriptor: PluginDescriptor) {
                logger.info("MCP provider removed from plugin: ${pluginDescriptor.pluginId.idString}")
            }
        }

        // Register the extension point listener
        McpServerProvider.EP_NAME.addExtensionPointListener(listener, CopilotPluginService.getInstance())

        logger.debug("Extension point listener registered")
    }

    /**
     * Extracts plugin ID from extension implementation class
     */
    private fun extractPluginId(provider: McpServerProvider): String? {
        // Looks up the plugin whose class loader loaded the provider class; null here makes the
        // caller skip the provider.
        val pluginDescriptor = PluginManager.getPluginByClass(provider.javaClass)
        return pluginDescriptor?.pluginId?.idString
    }
}
