/*
 * Lets the user switch MCP server tools and built-in tools on or off for a chat mode, in a modal
 * dialog per project. show refreshes chat modes and calls showSuspend. showSuspend blocks a second
 * open for the same project, loads the mode's tool statuses into the live services and snapshots
 * them, then shows the dialog on the EDT. Dialog callbacks change the shared tool services at
 * once, so the snapshot is the only record of the earlier state. On cancel the snapshot is
 * restored; on OK the differences are sent and, for built-in modes, persisted.
 */
package com.github.cyvotia.chat.conversation.agent.tool.dialog

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.WorkspaceFolder
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolService
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolStoreService
import com.github.cyvotia.lang.agent.lsp.AgentWorkspaceFolders
import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.McpTool
import com.github.cyvotia.mcp.service.McpFileService
import com.github.cyvotia.mcp.service.McpUpdateToolsStatusCommandService
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.mcp.tools.service.McpToolStatusPersistenceService
import com.github.cyvotia.platform.utils.PlatformProjectService
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ToolsPopupController(private val project: Project) {
    private var dialog: ToolsDialog? = null
    private val mcpToolsService = MCPToolsService.getInstance()
    private val conversationToolService = ConversationToolService.getInstance()
    /**
     * Tool statuses copied before the dialog opens. They serve both as the baseline for finding
     * changes and as the target when reverting.
     */
    private var initialToolStatuses: List<McpServerWithTools> = emptyList()
    private var initialBuiltInToolStatuses: List<LanguageModelTool> = emptyList()

    // Lock to prevent concurrent dialog closing operations
    private var isClosing = false

    // Track if dialog is currently showing to prevent multiple opens
    companion object {
        /**
         * One flag per project, shared by every controller instance. Entries are dropped when the
         * project closes.
         */
        private val dialogShowingState = ConcurrentHashMap<Project, AtomicBoolean>()
        private val projectService = PlatformProjectService()

        /**
         * Runs once, when the companion is first used, and registers a single close listener for
         * all controllers.
         */
        init {
            // Clean up state when project is closed
            projectService.onProjectClosed { project ->
                dialogShowingState.remove(project)
            }
        }

        /**
         * Kotlin's ConcurrentMap.getOrPut stores a value only if the key is absent, so concurrent
         * callers for one project get the same AtomicBoolean.
         */
        private fun getIsShowing(project: Project): AtomicBoolean =
            dialogShowingState.getOrPut(project) { AtomicBoolean(false) }
    }
    /**
     * SupervisorJob keeps a failure in one launched show from cancelling other coroutines in this
     * scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val chatModeService = project.service<ChatModeService>()
    /**
     * Example: server "fs" and tool "read" give "fs/read". The same format is matched against
     * customTools and used for persistence keys.
     */
    private fun getMcpToolId(serverName: String, toolName: String): String = "$serverName/$toolName"
    /**
     * Waits up to one second for the refresh, then reads whatever mode is current.
     */
    fun show() {
        coroutineScope.launch {
            // Refresh chat modes before reading the current mode
            chatModeService.refreshChatModesAndWait(1.toDuration(DurationUnit.SECONDS))
            val currentChatMode = chatModeService.currentMode.value
            showSuspend(currentChatMode)
        }
    }
    suspend fun showSuspend(chatMode: ChatMode) {
        // Atomic check and set using AtomicBoolean
        val isShowingFlag = getIsShowing(project)
        // Only the caller that flips the flag from false to true goes on; any concurrent call
        // returns without showing anything.
        if (!isShowingFlag.compareAndSet(false, true)) {
            return
        }

        try {
            // Check what the current chat mode is and update initial statuses accordingly
            captureInitialState(chatMode)

            // Create and show dialog on EDT
            val applied = withContext(Dispatchers.EDT) {
                createAndShowDialog(chatMode)
            }
            // Runs after the modal dialog returns, back on the caller's context.
            handleDialogClose(applied, chatMode)
        } finally {
            // Always reset the flag
            isShowingFlag.set(false)
        }
    }

    /**
     * Writes the mode's statuses into the live services before taking the snapshot. A cancel
     * therefore restores the mode's values, not the values from before the dialog opened.
     */
    private fun captureInitialState(chatMode: ChatMode) {
        if (!chatMode.isBuiltIn) {
            // For custom chat modes, initialize MCP and built-in tool statuses from chat mode config
            val customTools = chatMode.customTools ?: emptyList()
            mcpToolsService.mcpTools.value.forEach { server ->
                server.tools.forEach { tool ->
                    val shouldBeEnabled = customTools.contains(getMcpToolId(server.name, tool.name))
                    mcpToolsService.updateToolStatus(server.name, tool.name, shouldBeEnabled)
                }
            }
            // Copies each server and tool entry, so later live updates do not change this
            // baseline.
            initialToolStatuses = mcpToolsService.mcpTools.value.map { server ->
                server.copy(tools = server.tools.map { tool -> tool.copy() })
            }
            // Built-in tools
            conversationToolService.builtInTools.forEach { tool ->
                val shouldBeEnabled = customTools.contains(tool.name)
                conversationToolService.updateBuiltInToolStatus(tool.name, shouldBeEnabled)
            }
            initialBuiltInToolStatuses = conversationToolService.builtInTools.map { tool -> tool.copy() }
        } else {
            // For builtIn chat modes, initialize both MCP and built-in tool statuses from persistence
            val currentChatModeId = chatMode.id
            val persistenceService = McpToolStatusPersistenceService.getInstance()
            val storedMcpToolStatus = persistenceService.getToolStatusForMode(currentChatModeId)
            mcpToolsService.mcpTools.value.forEach { server ->
                server.tools.forEach { tool ->
                    val toolId = getMcpToolId(server.name, tool.name)
                    // A stored value wins; tools with no stored entry keep their current
                    // isEnabled.
                    val shouldBeEnabled = storedMcpToolStatus[toolId] ?: tool.isEnabled
                    mcpToolsService.updateToolStatus(server.name, tool.name, shouldBeEnabled)
                }
            }
            initialToolStatuses = mcpToolsService.mcpTools.value.map { server ->
                server.copy(tools = server.tools.map { tool -> tool.copy() })
            }
            // For built-in modes no built-in statuses are applied; the snapshot comes from the
            // store service.
            initialBuiltInToolStatuses = ConversationToolStoreService.getInstance().getBuiltInTools().map { tool -> tool.copy() }
        }
    }

    private fun createAndShowDialog(chatMode: ChatMode): Boolean {
        // On EDT now
        dialog = ToolsDialog(
            project,
            chatMode,
            onToolStatusChange = { serverName: String, toolName: String, isEnabled: Boolean, type: String ->
                handleToolStatusChange(serverName, toolName, isEnabled, type)
            },
            onServerStatusChange = { serverName: String, isEnabled: Boolean ->
                handleServerStatusChange(serverName, isEnabled)
            },
            onAddMoreToolsClick = {
                handleAddMoreToolsClick()
            }
        )

        // True only when the dialog is confirmed; false if it is cancelled or no dialog exists.
        return dialog?.showAndGet() ?: false
    }

    private fun handleToolStatusChange(serverName: String, toolName: String, isEnabled: Boolean, type: String = "mcp") {
        // "client" and "shared" go to the built-in service and "mcp" to the MCP service; any other
        // type is ignored.
        when (type) {
            "client", "shared" -> conversationToolService.updateBuiltInToolStatus(toolName, isEnabled)
            "mcp" -> mcpToolsService.updateToolStatus(serverName, toolName, isEnabled)
        }
    }

    private fun handleServerStatusChange(serverName: String, isEnabled: Boolean) {
        mcpToolsService.updateServerStatus(serverName, isEnabled)
    }

    /**
     * Delegates to McpFileService.openFile and changes no controller state.
     */
    private fun handleAddMoreToolsClick() {
        val mcpFileService = McpFileService()
        mcpFileService.openFile()
    }

    /**
     * The flag belongs to this instance; a second call returns while handling is under way.
     */
    private suspend fun handleDialogClose(applied: Boolean, chatMode: ChatMode) {
        // Prevent concurrent execution of dialog close handling
        if (isClosing) return
        isClosing = true

        try {
            if (!applied) {
                revertToInitialState()
            } else {
                // User clicked OK/Close
                val chatModeKind = chatMode.kind
                // The mode id for custom modes, null for built-in ones.
                val customToolMode = chatMode.let { if (!it.isBuiltIn) it.id else null }
                val workspaceFolders = getWorkspaceFolders()

                // Handle MCP tool status updates
                val changedMcpTools = mcpToolsService.getChangedToolStatuses(initialToolStatuses)
                if (changedMcpTools.isNotEmpty()) {
                    sendMcpToolStatusUpdates(changedMcpTools, chatModeKind, customToolMode, workspaceFolders)
                }
                // Handle mcp tool Persistence
                if (chatMode.isBuiltIn) {
                    // Stores the full current MCP status map under the mode id, which
                    // captureInitialState reads on the next open.
                    persistMcpToolStatusForMode(chatMode.id)
                }

                // Handle built-in tool status changes
                conversationToolService.compareAndUpdateBuiltInToolStatus(
                    initialBuiltInToolStatuses, chatModeKind, customToolMode, workspaceFolders
                )
                // Refreshes chat modes after the updates have been sent.
                chatModeService.refreshChatModes()
            }
        } finally {
            isClosing = false
        }
    }

    private fun revertToInitialState() {
        initialToolStatuses.forEach { server ->
            server.tools.forEach { tool ->
                mcpToolsService.updateToolStatus(server.name, tool.name, tool.isEnabled)
            }
            // A server is enabled only if every snapshot tool on it is enabled. Example: tools a
            // on and b off give a disabled server.
            mcpToolsService.updateServerStatus(server.name, server.tools.all { it.isEnabled })
        }
        initialBuiltInToolStatuses.forEach { tool ->
            conversationToolService.updateBuiltInToolStatus(tool.name, tool.isEnabled)
        }
    }

    private suspend fun sendMcpToolStatusUpdates(
        changedTools: List<McpServerWithTools>,
        chatModeKind: String,
        customToolMode: String?,
        workspaceFolders: List<WorkspaceFolder>
    ) {
        McpUpdateToolsStatusCommandService.getInstance().sendToolStatusUpdates(
            changedTools, chatModeKind, customToolMode, workspaceFolders
        )
    }

    private fun getWorkspaceFolders(): List<WorkspaceFolder> {
        // Folders without a URI are dropped; every folder kept is labelled with the project name.
        return AgentWorkspaceFolders.asWorkspaceFolders(project).mapNotNull {
            it.uri?.uri?.let { uri -> WorkspaceFolder(uri, project.name) }
        }
    }

    private fun persistMcpToolStatusForMode(chatModeId: String) {
        val persistenceService = McpToolStatusPersistenceService.getInstance()
        // Built fresh each time, so tools no longer listed by any server drop out of the stored
        // status.
        val currentToolStatus = mutableMapOf<String, Boolean>()
        mcpToolsService.mcpTools.value.forEach { server ->
            server.tools.forEach { tool ->
                val toolId = getMcpToolId(server.name, tool.name)
                currentToolStatus[toolId] = tool.isEnabled
            }
        }
        persistenceService.setToolStatusForMode(chatModeId, currentToolStatus)
    }
}
