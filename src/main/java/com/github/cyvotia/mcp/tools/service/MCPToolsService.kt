/*
 * Keeps the application-wide list of MCP servers and their tools as a state flow and publishes it
 * only while the MCP feature flag is on. Updates that arrive while the flag is off are parked in
 * pendingTools and published once a flag change turns MCP on. A flag change turning it off empties
 * the published list. Status edits rewrite the published list for one server or one tool, and
 * getChangedToolStatuses diffs it against an earlier snapshot.
 */
package com.github.cyvotia.mcp.tools.service

import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.McpTool
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Service to manage MCP tools across the application.
 */
@Service(Service.Level.APP)
class MCPToolsService : Disposable.Default {

    private val _mcpTools = MutableStateFlow<List<McpServerWithTools>>(emptyList())
    val mcpTools: StateFlow<List<McpServerWithTools>> = _mcpTools

    /**
     * Null means nothing is parked; a later update replaces an earlier one, so only the latest
     * survives.
     */
    private var pendingTools: List<McpServerWithTools>? = null

    init {
        subscribeToFeatureFlagChanges()
    }

    companion object {
        fun getInstance(): MCPToolsService {
            return ApplicationManager.getApplication().getService(MCPToolsService::class.java)
        }

    }

    fun update(newTools: List<McpServerWithTools>) = synchronized(this) {
        if (FeatureFlagManager.isMcpEnabled) {
            _mcpTools.value = newTools
            pendingTools = null
        } else {
            pendingTools = newTools
        }
    }

    private fun subscribeToFeatureFlagChanges() {
        // The connection is tied to this service as a Disposable, so the subscription ends when
        // the service is disposed.
        val messageBus = ApplicationManager.getApplication().messageBus.connect(this)
        messageBus.subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener { featureFlags ->
            val mcpEnabled = featureFlags.isMcpEnabled
            // Inside the lambda, this is still the service, so flag changes share one monitor with
            // update and the status edits.
            synchronized(this) {
                if (mcpEnabled) {
                    pendingTools?.let {
                        _mcpTools.value = it
                        pendingTools = null
                    }
                } else {
                    // Disabling does not move the current list into pendingTools, so re-enabling
                    // shows an empty list until update is called again.
                    _mcpTools.value = emptyList()
                }
            }
        })
    }

    /**
     * If the server or tool name matches nothing, an unchanged copy of the list is assigned.
     */
    fun updateToolStatus(serverName: String, toolName: String, isEnabled: Boolean) = synchronized(this) {
        val currentTools = _mcpTools.value
        val updatedTools = currentTools.map { server ->
            if (server.name == serverName) {
                val updatedMcpTools = server.tools.map { tool ->
                    if (tool.name == toolName) {
                        tool.copy(status = if (isEnabled) "enabled" else "disabled")
                    } else {
                        tool
                    }
                }
                server.copy(tools = updatedMcpTools)
            } else {
                server
            }
        }
        _mcpTools.value = updatedTools
    }

    fun updateServerStatus(serverName: String, isEnabled: Boolean) = synchronized(this) {
        val currentTools = _mcpTools.value
        val updatedTools = currentTools.map { server ->
            if (server.name == serverName) {
                val updatedMcpTools = server.tools.map { tool ->
                    tool.copy(status = if (isEnabled) "enabled" else "disabled")
                }
                server.copy(tools = updatedMcpTools)
            } else {
                server
            }
        }
        _mcpTools.value = updatedTools
    }

    /**
     * Reads one snapshot without locking. For example, a tool that was "enabled" initially and is
     * "disabled" now is returned. A tool with no initial entry counts as changed. Servers with
     * nothing changed are dropped.
     */
    fun getChangedToolStatuses(initialStatuses: List<McpServerWithTools>): List<McpServerWithTools> {
        val currentStatuses = _mcpTools.value
        return currentStatuses.mapNotNull { currentServer ->
            val initialServer = initialStatuses.find { it.name == currentServer.name }
            val changedTools = if (initialServer != null) {
                currentServer.tools.filter { currentTool ->
                    val initialTool = initialServer.tools.find { it.name == currentTool.name }
                    initialTool?.status != currentTool.status
                }
            } else {
                // A server absent from the snapshot reports only its enabled tools.
                currentServer.tools.filter { it.isEnabled }
            }
            if (changedTools.isNotEmpty()) currentServer.copy(tools = changedTools) else null
        }
    }
}
