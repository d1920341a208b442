/*
 * Sends enabled or disabled states of MCP tools to the language server, then updates
 * MCPToolsService with the server list the server returns. The suspend function builds one status
 * entry per tool, awaits the reply and applies it locally. If anything other than cancellation
 * fails, it sets each listed tool to the opposite of the state it was sent with.
 */
package com.github.cyvotia.mcp.service

import com.github.cyvotia.chat.conversation.agent.rpc.command.WorkspaceFolder
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.updateToolsStatus
import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerToolsStatusUpdate
import com.github.cyvotia.mcp.agent.rpc.command.MCPToolStatus
import com.github.cyvotia.mcp.agent.rpc.command.MCPToolStatusUpdate
import com.github.cyvotia.mcp.agent.rpc.command.MCPUpdateToolsStatusCommand
import com.github.cyvotia.mcp.deepCopy
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import org.jetbrains.concurrency.await
import kotlin.coroutines.cancellation.CancellationException

/**
 * Service for sending MCP tool status updates to the Copilot language server.
 * Reverts the local tool states if the update fails.
 */
@Service(Service.Level.APP)
class McpUpdateToolsStatusCommandService {

    private val log = GitHubLogger(McpUpdateToolsStatusCommandService::class.java)
    /**
     * The agent service is looked up on the first send, not when this service is created.
     */
    private val agentService by lazy { CopilotAgentProcessService.getInstance() }

    /**
     * Sends tool status updates to the language server.
     * 
     * @param changedTools The servers and tools with updated states
     * @param chatModeKind Optional chat mode kind
     * @param customChatModeId Optional custom chat mode ID
     * @param workspaceFolders Optional workspace folders
     */
    suspend fun sendToolStatusUpdates(
        changedTools: List<McpServerWithTools>,
        chatModeKind: String? = null,
        customChatModeId: String? = null,
        workspaceFolders: List<WorkspaceFolder>? = null
    ) {
        // An empty list sends no request and has nothing to revert.
        if (changedTools.isEmpty()) {
            return
        }

        // revertChanges works from this list if sending or applying the reply fails.
        val initialChangedStatuses: List<McpServerWithTools> = changedTools.deepCopy()

        // Each tool's isEnabled maps to ENABLED or DISABLED. Example: a server with tools a
        // (enabled) and b (disabled) sends a=ENABLED, b=DISABLED.
        val servers = changedTools.map { server ->
            MCPServerToolsStatusUpdate(
                name = server.name,
                tools = server.tools.map { tool ->
                    MCPToolStatusUpdate(
                        name = tool.name,
                        status = if (tool.isEnabled) MCPToolStatus.ENABLED else MCPToolStatus.DISABLED
                    )
                }
            )
        }

        val command = MCPUpdateToolsStatusCommand(
            servers = servers,
            chatModeKind = chatModeKind,
            customChatModeId = customChatModeId,
            workspaceFolders = workspaceFolders
        )

        try {
            val promise = agentService.updateToolsStatus(command)
            val response = promise.await()
            // A null response throws here, and the catch below handles it like any other failure,
            // so the tool states are reverted.
            updateToolsFromResponse(response!!)

        } catch (ex: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation propagates and is not turned
            // into a revert.
            throw ex
        } catch (ex: Throwable) {
            log.warn("Exception when sending tool status updates: ${ex.message}")
            revertChanges(initialChangedStatuses)
        }
    }

    /**
     * Inverts every tool in the list, whatever its current local state. Example: a tool sent as
     * enabled is set back to disabled.
     */
    private fun revertChanges(initialChangedStatuses: List<McpServerWithTools>) {
        val mcpToolsService = MCPToolsService.getInstance()
        initialChangedStatuses.forEach { server ->
            server.tools.forEach { tool ->
                mcpToolsService.updateToolStatus(server.name, tool.name, !tool.isEnabled)
            }
        }
    }

    /**
     * Updates the local MCP tools state from the language server response.
     */
    private fun updateToolsFromResponse(response: List<McpServerWithTools>) {
        val mcpToolsService = MCPToolsService.getInstance()
        // After a successful call, local tool state comes from the server's reply rather than from
        // the request that was sent.
        mcpToolsService.update(response)
    }

    companion object {
        fun getInstance(): McpUpdateToolsStatusCommandService = service()
    }
}
