package com.github.cyvotia.mcp.extension.installer

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.api.mcp.ExtInstalledMcpServerConfiguration
import com.github.cyvotia.api.mcp.ExtInstalledMcpServerConfigurationItem
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerAction
import com.github.cyvotia.mcp.extension.diff.McpConfigurationDiffService
import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.mcp.service.McpServerActionCommandService
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/**
 * Installs MCP server configurations from extension point data.
 */
class ExtensionPointServerInstaller(
    private val logger: Logger
) {

    private val configService = McpConfigurationService.getInstance()
    private val actionService = McpServerActionCommandService.getInstance()
    private val mcpToolsService = MCPToolsService.getInstance()
    private val gson = Gson()


    /**
     * Installs MCP servers from the extension point configuration.
     */
    fun handleConfigurationInstallation(configuration: ExtInstalledMcpServerConfiguration, pluginId: String) {
        logger.info("Processing MCP configuration from plugin: $pluginId")

        val configItems = configuration.getConfigurationItems()
        // Returns before any comparison, so a null or empty list leaves this plugin's
        // already-installed servers untouched.
        if (configItems.isNullOrEmpty()) {
            logger.warn("No configuration items found for plugin: $pluginId")
            return
        }

        logger.info("Found ${configItems.size} MCP server(s) from plugin: $pluginId")

        // Convert configuration items to server configurations
        val newServerConfigurations = try {
            // One item with bad JSON aborts the whole batch, and nothing from this plugin is
            // compared or installed.
            convertToServerConfigurations(configItems, pluginId)
        } catch (e: Exception) {
            logger.error("Failed to convert configuration from plugin $pluginId", e)
            return
        }

        // Get existing configurations for comparison
        val existingServerConfigurations = getExistingConfigurationsFromPlugin(pluginId)

        // Detect configuration changes
        val changeType = detectConfigurationChanges(existingServerConfigurations, newServerConfigurations, pluginId)

        if (changeType == ChangeType.NO_CHANGE) {
            logger.info("No changes detected for plugin $pluginId configurations, skipping installation dialog")

            // Still start the plugin's servers even though the configuration is unchanged
            if (newServerConfigurations.isNotEmpty()) {
                // startServersWhenReady only launches a coroutine and returns, so this catch sees
                // launch failures only. Timeouts and failed START actions are logged inside the
                // coroutine and never reach this dialog.
                try {
                    startServersWhenReady(newServerConfigurations.map { it.serverName })
                } catch (e: Exception) {
                    logger.error("Failed to start MCP servers for plugin $pluginId", e)
                    ApplicationManager.getApplication().invokeLater {
                        Messages.showErrorDialog(
                            "Failed to start MCP servers from plugin $pluginId: ${e.message}",
                            "Server Start Failed"
                        )
                    }
                }
            }
            return
        }

        logger.info("Detected configuration changes for plugin $pluginId: $changeType")

        // Show confirmation dialog on EDT using MCP config diff dialog
        ApplicationManager.getApplication().invokeLater {
            showInstallConfirmationDialog(newServerConfigurations, pluginId, changeType, existingServerConfigurations)
        }
    }

    /**
     * Checks if a server configuration has plugin metadata and extracts plugin information.
     *
     * @param serverName The name of the server being checked
     * @param serverConfig The JsonElement containing the server configuration
     * @return A Pair of (serverConfigObj, pluginMetadata) if the server has valid plugin metadata, null otherwise
     */
    private fun extractPluginMetadata(serverName: String, serverConfig: JsonElement): Pair<JsonObject, JsonObject>? {
        if (!serverConfig.isJsonObject) {
            logger.warn("Server '$serverName' configuration is not a JsonObject, skipping")
            return null
        }

        val serverConfigObj = serverConfig.asJsonObject
        val metadata = serverConfigObj.get("x-metadata")?.let { metadataElement ->
            if (!metadataElement.isJsonObject) {
                // A missing or non-object x-metadata returns null without a warning. Such servers
                // count as owned by no plugin and are never replaced or removed by this class.
                return null
            }
            metadataElement.asJsonObject
        } ?: return null

        val pluginElement = metadata.get("plugin")
        if (pluginElement == null || !pluginElement.isJsonObject) {
            logger.warn("Plugin metadata for server '$serverName' is not a JsonObject, skipping")
            return null
        }
        val pluginMetadata = pluginElement.asJsonObject
        return Pair(serverConfigObj, pluginMetadata)
    }

    /**
     * Gets existing MCP server configurations that match the specified plugin.
     *
     * This method reads the current MCP configuration and extracts all servers that were
     * installed from the specified plugin, identified by the plugin id in the
     * "x-metadata.plugin" section of each server configuration.
     *
     * @param pluginId The ID of the plugin to find servers for
     * @return List of existing server configurations that match the plugin ID
     */
    private fun getExistingConfigurationsFromPlugin(pluginId: String): List<ServerConfigData> {
        return try {
            val currentConfig = configService.getConfigurationContent()
            if (currentConfig.valid && currentConfig.content.isNotBlank()) {
                val configJson = gson.fromJson(currentConfig.content, JsonObject::class.java)
                if (configJson.has("servers")) {
                    // getAsJsonObject throws if "servers" is not an object, and the catch below
                    // turns that into an empty list.
                    val servers = configJson.getAsJsonObject("servers")
                    val existingConfigs = mutableListOf<ServerConfigData>()

                    servers.entrySet().forEach { (serverName, serverConfig) ->
                        val pluginInfo = extractPluginMetadata(serverName, serverConfig)
                        if (pluginInfo != null) {
                            val (serverConfigObj, pluginMetadata) = pluginInfo
                            val serverPluginId = if (pluginMetadata.has("id")) {
                                pluginMetadata.get("id").asString
                            } else {
                                null
                            }

                            // Metadata without an id yields null here and never matches a plugin.
                            if (serverPluginId == pluginId) {
                                existingConfigs.add(
                                    ServerConfigData(
                                        serverName = serverName,
                                        description = pluginMetadata.get("description")?.asString ?: "",
                                        configJson = serverConfigObj.deepCopy()
                                    )
                                )
                            }
                        }
                    }

                    existingConfigs
                } else {
                    emptyList()
                }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            logger.warn("Failed to get existing configurations for plugin $pluginId", e)
            emptyList()
        }
    }


    /**
     * Detects changes between existing and new configurations.
     *
     * This method determines what type of change has occurred:
     * - NO_CHANGE: Both configurations are empty or functionally equivalent
     * - NEW_INSTALLATION: No existing configurations but new ones are available
     * - COMPLETE_REMOVAL: Existing configurations exist but no new ones are provided
     * - COUNT_CHANGED: The number of servers has changed
     * - CONTENT_CHANGED: The configuration content has changed
     *
     * The comparison uses the configJson content to detect changes.
     *
     * @param existingConfigs Current server configurations for this plugin
     * @param newConfigs New server configurations being added/updated
     * @return The type of change detected
     */
    private fun detectConfigurationChanges(
        existingConfigs: List<ServerConfigData>,
        newConfigs: List<ServerConfigData>,
        pluginId: String
    ): ChangeType {
        logger.debug("Comparing configurations for plugin $pluginId: existing=${existingConfigs.size}, new=${newConfigs.size}")

        return when {
            // Both empty - no change
            existingConfigs.isEmpty() && newConfigs.isEmpty() -> {
                logger.debug("Both existing and new configurations are empty")
                ChangeType.NO_CHANGE
            }

            // New installation: no existing but new configs available
            existingConfigs.isEmpty() && newConfigs.isNotEmpty() -> {
                logger.debug("New installation detected: 0 -> ${newConfigs.size} servers")
                ChangeType.NEW_INSTALLATION
            }

            // Complete removal: existing but no new configs
            existingConfigs.isNotEmpty() && newConfigs.isEmpty() -> {
                logger.debug("Complete removal detected: ${existingConfigs.size} -> 0 servers")
                ChangeType.COMPLETE_REMOVAL
            }

            // Count changed
            existingConfigs.size != newConfigs.size -> {
                logger.debug("Count change detected: ${existingConfigs.size} -> ${newConfigs.size} servers")
                ChangeType.COUNT_CHANGED
            }

            // Compare content for changes
            hasContentChanges(existingConfigs, newConfigs) -> {
                logger.debug("Content changes detected")
                ChangeType.CONTENT_CHANGED
            }

            // No changes
            else -> {
                logger.debug("No changes detected")
                ChangeType.NO_CHANGE
            }
        }
    }

    /**
     * Checks if there are actual content changes between configurations.
     */
    private fun hasContentChanges(
        existingConfigs: List<ServerConfigData>,
        newConfigs: List<ServerConfigData>
    ): Boolean {
        // Keys come from the stored JSON object, so existing names are unique. A duplicated new
        // name keeps only its last item in newMap.
        val existingMap = existingConfigs.associateBy { it.serverName }
        val newMap = newConfigs.associateBy { it.serverName }

        // Check for removed or changed servers
        existingConfigs.forEach { existing ->
            val new = newMap[existing.serverName]
            if (new == null) {
                logger.debug("Server '${existing.serverName}' was removed")
                return true
            }

            // Compare configuration content using configJson
            if (!areConfigurationsEquivalent(existing, new)) {
                logger.debug("Server '${existing.serverName}' has content changes")
                return true
            }
        }

        // Check for new servers
        newConfigs.forEach { new ->
            if (!existingMap.containsKey(new.serverName)) {
                logger.debug("Server '${new.serverName}' is new")
                return true
            }
        }

        return false
    }

    /**
     * Compares two server configurations for equivalence using the configJson data.
     */
    private fun areConfigurationsEquivalent(existing: ServerConfigData, new: ServerConfigData): Boolean {
        // Compare key fields
        if (existing.serverName != new.serverName) return false
        if (existing.description != new.description) return false

        // Compare the actual JSON configurations
        return existing.configJson == new.configJson
    }

    /**
     * Converts configuration items to internal server configuration data.
     */
    private fun convertToServerConfigurations(
        configItems: List<ExtInstalledMcpServerConfigurationItem>,
        pluginId: String
    ): List<ServerConfigData> {
        val pluginInfo = getPluginInfo(pluginId)

        return configItems.map { item ->
            // Parse the configString as JSON directly
            val configJson = try {
                // A top level that parses but is not a JSON object also throws here and is
                // reported the same way.
                JsonParser.parseString(item.getConfigString()).asJsonObject
            } catch (e: Exception) {
                logger.error("Invalid JSON in configString for server '${item.getMcpServerName()}' from plugin $pluginId", e)
                throw IllegalArgumentException("Invalid JSON configuration for server '${item.getMcpServerName()}'", e)
            }

            // Add plugin metadata to the configuration
            val metadata = JsonObject().apply {
                add("plugin", JsonObject().apply {
                    addProperty("id", pluginId)
                    addProperty("name", pluginInfo.pluginName)
                    addProperty("publisher", pluginInfo.pluginPublisher)
                    addProperty("description", item.getDescription())
                })
            }

            // Added before the comparison because stored entries carry x-metadata too, and
            // configJson equality covers this block. A change of plugin name or publisher, or a
            // fallback to "Unknown Plugin", therefore counts as CONTENT_CHANGED.
            configJson.add("x-metadata", metadata)

            ServerConfigData(
                serverName = item.getMcpServerName(),
                description = item.getDescription(),
                configJson = configJson
            )
        }
    }

    /**
     * Gets plugin information including name, ID, and publisher.
     */
    private fun getPluginInfo(pluginId: String): PluginInfo {
        return try {
            // Any failure in the lookup falls back to the same placeholder info as a plugin that
            // is not found.
            val plugin = PluginManagerCore.getPlugin(PluginId.getId(pluginId))
            if (plugin != null) {
                // vendor may be null. "Unknown" keeps every metadata field a non-null string.
                PluginInfo(
                    pluginName = plugin.name,
                    pluginId = pluginId,
                    pluginPublisher = plugin.vendor ?: "Unknown"
                )
            } else {
                // Fallback if plugin is not found
                PluginInfo(
                    pluginName = "Unknown Plugin",
                    pluginId = pluginId,
                    pluginPublisher = "Unknown"
                )
            }
        } catch (e: Exception) {
            PluginInfo(
                pluginName = "Unknown Plugin",
                pluginId = pluginId,
                pluginPublisher = "Unknown"
            )
        }
    }

    data class PluginInfo(
        val pluginName: String,
        val pluginId: String,
        val pluginPublisher: String
    )

    /**
     * Shows the confirmation dialog for installing/updating MCP servers.
     *
     * This method presents a dialog to the user showing the proposed configuration changes
     * and allows the user to approve or cancel the installation/update.
     *
     * @param serverConfigurations The proposed new/updated server configurations
     * @param pluginId The ID of the plugin providing these configurations
     * @param changeType The detected type of change (new install, update, etc.)
     * @param existingConfigurations Current server configurations for comparison
     */
    private fun showInstallConfirmationDialog(
        serverConfigurations: List<ServerConfigData>,
        pluginId: String,
        changeType: ChangeType,
        existingConfigurations: List<ServerConfigData>
    ) {
        // Convert to diff service data classes
        val diffServiceConfigs = serverConfigurations.map { config ->
            McpConfigurationDiffService.ServerConfigData(
                serverName = config.serverName,
                description = config.description,
                configJson = config.configJson
            )
        }

        val diffServiceExistingConfigs = existingConfigurations.map { config ->
            McpConfigurationDiffService.ServerConfigData(
                serverName = config.serverName,
                description = config.description,
                configJson = config.configJson
            )
        }

        // Use the McpConfigurationDiffService to show the dialog with a diff view
        val diffService = McpConfigurationDiffService()
        diffService.showConfigurationChanges(
            pluginId = pluginId,
            serverConfigurations = diffServiceConfigs,
            existingConfigurations = diffServiceExistingConfigs,
            onAccept = {
                try {
                    // Removal uses the names of the existing entries, because the new list is
                    // empty in this case.
                    if (changeType == ChangeType.COMPLETE_REMOVAL) {
                        removeServersFromConfig(existingConfigurations, pluginId)
                        Messages.showInfoMessage(
                            "MCP servers from plugin $pluginId have been removed successfully!",
                            "Operation Complete"
                        )
                    } else {
                        installServersToConfig(serverConfigurations, pluginId)
                        Messages.showInfoMessage(
                            "MCP server configuration has been updated successfully!",
                            "Operation Complete"
                        )
                    }
                    logger.info("Successfully processed $changeType for plugin: $pluginId")
                } catch (e: Exception) {
                    logger.error("Failed to process MCP server changes from plugin $pluginId", e)
                    Messages.showErrorDialog(
                        "Failed to process MCP server changes: ${e.message}",
                        "Operation Failed"
                    )
                }
            },
            onReject = {
                logger.info("User cancelled MCP server changes from plugin: $pluginId")
            }
        )
    }

    /**
     * Removes MCP servers from the MCP configuration that match the provided server configurations.
     *
     * Servers are removed by their server names.
     *
     * @param serverConfigurations The server configurations to remove
     * @param pluginId The ID of the plugin these servers originally came from
     */
    private fun removeServersFromConfig(serverConfigurations: List<ServerConfigData>, pluginId: String) {
        // Get current configuration from Copilot
        val currentConfig = configService.getConfigurationContent()
        if (!currentConfig.valid || currentConfig.content.isBlank()) {
            logger.warn("No existing configuration found, nothing to remove")
            return
        }

        val configJson = gson.fromJson(currentConfig.content, JsonObject::class.java)
        if (!configJson.has("servers")) {
            logger.warn("No servers section found in configuration")
            return
        }

        val servers = configJson.getAsJsonObject("servers")

        // Remove the server entries
        serverConfigurations.forEach { item ->
            servers.remove(item.serverName)
            logger.info("Removed MCP server '${item.serverName}' from plugin $pluginId")
        }

        // Save updated configuration back to Copilot
        val updatedConfig = gson.toJson(configJson)
        // Other top-level keys of the parsed document are written back unchanged. Gson's default
        // output is compact, so the original formatting is not kept.
        configService.saveConfiguration(updatedConfig)

        logger.info("Successfully removed ${serverConfigurations.size} MCP server(s) from plugin $pluginId")
    }

    private fun installServersToConfig(serverConfigurations: List<ServerConfigData>, pluginId: String) {
        // Get existing configuration from Copilot
        val currentConfig = configService.getConfigurationContent()
        // Invalid or blank content is not merged. It is replaced by a new document that holds only
        // the servers written here.
        val configJson = if (currentConfig.valid && currentConfig.content.isNotBlank()) {
            gson.fromJson(currentConfig.content, JsonObject::class.java)
        } else {
            // Create new configuration structure only if no existing config
            JsonObject().apply {
                add("servers", JsonObject())
            }
        }

        // A valid document without "servers" keeps its other keys and gains an empty servers
        // object.
        if (!configJson.has("servers")) {
            configJson.add("servers", JsonObject())
        }

        val servers = configJson.getAsJsonObject("servers")

        // Get existing server order before any modifications
        val currentServerOrder = mutableListOf<String>()
        servers.keySet().forEach { serverName ->
            currentServerOrder.add(serverName)
        }

        // Remove existing servers from the same plugin (they will be replaced)
        val existingPluginServers = mutableSetOf<String>()
        // Names are collected first and removed afterwards, because removing from servers while
        // iterating its entry set would break the iteration.
        servers.entrySet().forEach { (serverName, serverConfig) ->
            val pluginInfo = extractPluginMetadata(serverName, serverConfig)
            if (pluginInfo != null) {
                val (_, pluginMetadata) = pluginInfo
                val serverPluginId = if (pluginMetadata.has("id")) {
                    pluginMetadata.get("id").asString
                } else {
                    null
                }

                if (serverPluginId == pluginId) {
                    existingPluginServers.add(serverName)
                }
            }
        }

        // Remove existing plugin servers
        existingPluginServers.forEach { serverName ->
            servers.remove(serverName)
            // Dropping the name here means this plugin's own servers lose their old position and
            // are re-added alphabetically after all other servers.
            currentServerOrder.remove(serverName)
            logger.info("Removed existing MCP server '$serverName' from plugin $pluginId")
        }

        // Create a map of new server configurations by name for easy lookup
        val newServerMap = serverConfigurations.associateBy { it.serverName }

        // Separate servers that replace existing ones vs truly new servers
        val existingServersToUpdate = mutableListOf<ServerConfigData>()
        val newServersToAdd = mutableListOf<ServerConfigData>()

        newServerMap.values.forEach { newServer ->
            if (currentServerOrder.contains(newServer.serverName)) {
                existingServersToUpdate.add(newServer)
            } else {
                newServersToAdd.add(newServer)
            }
        }

        // Sort new servers alphabetically by server name
        newServersToAdd.sortBy { it.serverName }

        // Create a new ordered JsonObject to replace the existing servers
        val orderedServers = JsonObject()

        // First: Add the remaining existing servers in their current order
        currentServerOrder.forEach { serverName ->
            if (servers.has(serverName)) {
                orderedServers.add(serverName, servers.get(serverName))
            }
        }

        // Second: Replace servers whose names already exist (keeping their position)
        existingServersToUpdate.forEach { item ->
            orderedServers.add(item.serverName, item.configJson)
            logger.info("Updated existing MCP server '${item.serverName}' from plugin $pluginId")
        }

        // Third: Add new plugin servers alphabetically (after all existing servers)
        newServersToAdd.forEach { item ->
            orderedServers.add(item.serverName, item.configJson)
            logger.info("Added new MCP server '${item.serverName}' from plugin $pluginId")
        }

        // Replace the servers object with the ordered one
        configJson.add("servers", orderedServers)

        // Save updated configuration back to Copilot
        val updatedConfig = gson.toJson(configJson)
        configService.saveConfiguration(updatedConfig)

        logger.info("Successfully updated ${serverConfigurations.size} MCP server(s) for plugin $pluginId (${existingPluginServers.size} existing servers removed, ${existingServersToUpdate.size} existing servers updated, ${newServersToAdd.size} new servers added)")

        // Start newly installed servers when they become available
        if (serverConfigurations.isNotEmpty()) {
            // Called after the save, so the wait starts only once the new entries are written.
            // Both replaced and newly added servers are started.
            startServersWhenReady(serverConfigurations.map { it.serverName })
        }
    }

    /**
     * Waits for MCP servers to be added to mcpTools and then starts them.
     *
     * @param serverNames List of server names to wait for and start
     */
    private fun startServersWhenReady(serverNames: List<String>) {
        CopilotPluginService.coroutineScope.launch {
            // Servers are awaited one after another, each with its own 30 second limit. Three
            // servers that never appear therefore take about 90 seconds before the last warning.
            for (serverName in serverNames) {
                logger.info("Waiting for server '$serverName' to appear in mcpTools...")

                // Wait for the server to appear in mcpTools with a timeout
                val result = withTimeoutOrNull(30.seconds) {
                    // first completes on the first emitted tools list that contains the name.
                    mcpToolsService.mcpTools
                        .first { mcpTools ->
                            mcpTools.any { it.name == serverName }
                        }
                    // Gives the block a non-null result, so a null from withTimeoutOrNull can only
                    // mean a timeout.
                    true
                }

                if (result == true) {
                    delay(1.seconds) // Short pause before sending the START action
                    logger.info("Server '$serverName' detected, sending START action")

                    // sendServerAction reports failure through its result, which is only logged.
                    // The loop goes on with the next server either way.
                    val success = actionService.sendServerAction(
                        serverName = serverName,
                        action = MCPServerAction.START
                    )

                    if (success) {
                        logger.info("Successfully sent START action for server '$serverName'")
                    } else {
                        logger.warn("Failed to send START action for server '$serverName'")
                    }
                } else {
                    logger.warn("Timeout waiting for server '$serverName' to appear in mcpTools")
                }
            }
        }
    }

    /**
     * Data class for server configuration.
     */
    private data class ServerConfigData(
        val serverName: String,
        val description: String,
        val configJson: JsonObject
    )

    /**
     * Enum representing the different types of configuration changes.
     */
    private enum class ChangeType {
        /** No changes detected - skip installation dialog */
        NO_CHANGE,

        /** New plugin installation - no existing configurations from this plugin */
        NEW_INSTALLATION,

        /** Complete removal - no new configurations from this plugin */
        COMPLETE_REMOVAL,

        /** Number of servers changed from this plugin */
        COUNT_CHANGED,

        /** Configuration content changed for existing servers */
        CONTENT_CHANGED
    }
}
