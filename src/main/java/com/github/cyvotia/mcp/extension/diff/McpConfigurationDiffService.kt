package com.github.cyvotia.mcp.extension.diff

import com.github.cyvotia.mcp.service.McpConfigurationService
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.ProjectManager

/**
 * Service responsible for managing MCP configuration changes and showing diff dialogs
 * when plugins register new MCP servers.
 */
class McpConfigurationDiffService {
    
    private val configService = McpConfigurationService.getInstance()
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Data class describing the plugin that requests the configuration change
     */
    data class PluginInfo(
        val pluginName: String,
        val pluginId: String,
        val pluginPublisher: String
    )

    /**
     * Data class representing a server configuration with metadata
     */
    data class ServerConfigData(
        val serverName: String,
        val description: String,
        val configJson: JsonObject
    )

    /**
     * Shows the diff dialog for MCP configuration changes when plugins register new servers.
     * Accepts detailed server configurations with full metadata.
     */
    fun showConfigurationChanges(
        pluginId: String,
        serverConfigurations: List<ServerConfigData>,
        existingConfigurations: List<ServerConfigData>,
        onAccept: () -> Unit,
        onReject: () -> Unit
    ) {
        // The dialog must be built on the event dispatch thread. This method returns at once, and
        // the callbacks run later on that thread.
        ApplicationManager.getApplication().invokeLater {
            // Any failure while building or showing the dialog calls onReject. A "servers" value
            // that is not an object also ends here.
            try {
                // Get the current project
                val project = ProjectManager.getInstance().openProjects.firstOrNull()

                // Get plugin information
                val pluginInfo = getPluginInfo(pluginId)
                
                // Create current and proposed JSON configurations
                val currentConfig = getCurrentConfigurationJson()
                // This reads the configuration again rather than reusing currentConfig.
                val proposedConfig = createProposedConfiguration(serverConfigurations, pluginId, existingConfigurations)

                // Show the diff dialog
                val dialog = McpConfigurationDiffDialog(
                    project = project,
                    pluginInfo = pluginInfo,
                    currentConfig = currentConfig,
                    proposedConfig = proposedConfig,
                    onAccept = onAccept,
                    onReject = onReject
                )

                dialog.show()
            } catch (e: Exception) {
                // If we can't show the diff, default to rejecting the changes
                onReject()
            }
        }
    }

    /**
     * Creates the proposed configuration by merging current config with new server configurations.
     * Servers from existing configurations are replaced by the new ones, which are added sorted by name.
     */
    fun createProposedConfiguration(
        serverConfigurations: List<ServerConfigData>,
        pluginId: String,
        existingConfigurations: List<ServerConfigData>
    ): JsonObject {
        val currentConfig = getCurrentConfigurationJson()
        
        // Copy existing servers
        val currentServers = if (currentConfig.has("servers")) {
            // Edits go to a copy, so currentConfig keeps its original servers; the merged set is
            // added only to proposedConfig below.
            currentConfig.getAsJsonObject("servers").deepCopy()
        } else {
            JsonObject()
        }
        
        // Remove servers that are being replaced by this plugin
        val serversToRemove = existingConfigurations.map { it.serverName }
        // Names listed in existingConfigurations but absent from the file are ignored.
        serversToRemove.forEach { serverName ->
            currentServers.remove(serverName)
        }
        
        // Add the new server configurations with their full JSON configs
        val sortedServerConfigurations = serverConfigurations.sortedBy { it.serverName }
        // Sorting makes the order of added servers deterministic. JsonObject keeps insertion
        // order, so new names are appended after the kept ones. A new name that is still present
        // replaces its value in place. Example: servers {a, b}, existing [b], new [d, c] gives {a,
        // c, d}.
        sortedServerConfigurations.forEach { serverConfig ->
            currentServers.add(serverConfig.serverName, serverConfig.configJson.deepCopy())
        }
        
        // Create a deep copy of the current configuration
        val proposedConfig = currentConfig.deepCopy()
        
        // Update the servers section in the proposed config
        proposedConfig.add("servers", currentServers)
        
        return proposedConfig
    }

    /**
     * Gets the current MCP configuration as a JSON object
     */
    private fun getCurrentConfigurationJson(): JsonObject {
        val currentConfig = configService.getConfigurationContent()
        
        // An invalid or blank configuration falls back to an empty config with an empty "servers"
        // object.
        return if (currentConfig.valid && currentConfig.content.isNotBlank()) {
            try {
                // A literal JSON null gives null here, and non-object JSON throws. Both fall back
                // to an empty config.
                gson.fromJson(currentConfig.content, JsonObject::class.java) ?: createEmptyConfig()
            } catch (e: Exception) {
                createEmptyConfig()
            }
        } else {
            createEmptyConfig()
        }
    }

    /**
     * Creates an empty configuration structure
     */
    private fun createEmptyConfig(): JsonObject {
        return JsonObject().apply {
            add("servers", JsonObject())
        }
    }

    /**
     * Gets plugin information for display in the dialog
     */
    private fun getPluginInfo(pluginId: String): PluginInfo {
        return try {
            // Try to get plugin info from the plugin system
            val pluginDescriptor = PluginManagerCore.getPlugin(PluginId.getId(pluginId))
            
            // When the ID is not installed, the dialog still shows the raw ID with placeholder
            // name and publisher.
            if (pluginDescriptor != null) {
                PluginInfo(
                    pluginName = pluginDescriptor.name,
                    pluginId = pluginId,
                    pluginPublisher = pluginDescriptor.vendor ?: "Unknown"
                )
            } else {
                // Fallback if we can't get detailed info
                PluginInfo(
                    pluginName = "Unknown Plugin",
                    pluginId = pluginId,
                    pluginPublisher = "Unknown"
                )
            }
        } catch (e: Exception) {
            // Fallback if there's an error
            PluginInfo(
                pluginName = "Unknown Plugin",
                pluginId = pluginId,
                pluginPublisher = "Unknown"
            )
        }
    }
}
