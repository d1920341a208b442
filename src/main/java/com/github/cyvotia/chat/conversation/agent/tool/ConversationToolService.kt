/*
 * Keeps the in-memory list of built-in language model tools with their enabled or disabled status.
 * It merges statuses saved in ConversationToolStoreService and sends status changes to the client
 * as update-tools-status commands. updateBuiltInTools takes a registered tool list and applies the
 * saved statuses. updateBuiltInToolStatus toggles a status locally.
 * compareAndUpdateBuiltInToolStatus diffs the list against an earlier snapshot, sends only the
 * differences and saves the list. Every change to builtInTools runs under the instance lock.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRegisterToolsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationUpdateToolsStatusCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.ToolStatus
import com.github.cyvotia.chat.conversation.agent.rpc.command.ToolStatusUpdate
import com.github.cyvotia.chat.conversation.agent.rpc.command.WorkspaceFolder
import org.jetbrains.concurrency.CancellablePromise
import org.jetbrains.concurrency.await

class ConversationToolService(private val client: CopilotAgentConversationClient = CopilotAgentConversationClient()) {
    /**
     * Creating the service also creates and starts the shared tool invocation listener, if it does
     * not exist yet.
     */
    private val toolInvocationListener = getToolInvocationListener()
    private val storeService = ConversationToolStoreService.getInstance()
    /**
     * The list is always replaced as a whole rather than changed in place. The private setter
     * means changes only happen through the update methods.
     */
    var builtInTools: List<LanguageModelTool> = emptyList()
        private set

    /**
     * Returns the client's promise without waiting for it, and the resulting array is not stored
     * here.
     */
    fun registerTools(tools: List<LanguageModelTool>): CancellablePromise<Array<LanguageModelTool>> {
        val command = ConversationRegisterToolsCommand(tools)
        return client.registerTools(command)
    }

    fun updateBuiltInTools(registeredTools: List<LanguageModelTool>) {
        synchronized(this) {
            // A saved status wins over the incoming one, matched by name. For example, an incoming
            // tool with status enabled that is stored as disabled becomes disabled. Tools absent
            // from the store keep their own status.
            builtInTools = registeredTools.map { tool ->
                val storedTool = storeService.getBuiltInTools().find { it.name == tool.name }
                storedTool?.let { tool.copy(status = it.status) } ?: tool
            }
            val disabledTools = builtInTools.filter { !it.isEnabled }
            if (disabledTools.isNotEmpty()) {
                val toolStatusUpdates = disabledTools.map { ToolStatusUpdate(it.name, ToolStatus.DISABLED) }
                // Only disabled tools are sent, so the client learns of statuses restored from
                // storage. The returned promise is not awaited.
                updateToolsStatusInCLS(toolStatusUpdates)
            }
            // Saving after the merge replaces the stored list, so stored entries whose names are
            // no longer registered are dropped.
            storeService.setBuiltInTools(builtInTools)
        }
    }

    fun updateBuiltInToolStatus(toolName: String, isEnabled: Boolean) {
        synchronized(this) {
            // Only the in-memory list changes here; nothing is sent or saved until
            // compareAndUpdateBuiltInToolStatus runs. An unknown name leaves the list unchanged.
            builtInTools = builtInTools.map { tool ->
                if (tool.name == toolName) {
                    tool.copy(status = if (isEnabled) "enabled" else "disabled")
                } else {
                    tool
                }
            }
        }
    }

    /**
     * Null mode and folder arguments are passed into the command unchanged.
     */
    fun updateToolsStatusInCLS(
        toolStatusUpdates: List<ToolStatusUpdate>,
        chatModeKind: String? = null,
        customChatModeId: String? = null,
        workspaceFolders: List<WorkspaceFolder>? = null
    ): CancellablePromise<Array<LanguageModelTool>> {
        val command = ConversationUpdateToolsStatusCommand(
            toolStatusUpdates,
            chatModeKind,
            customChatModeId,
            workspaceFolders
        )
        return client.updateToolsStatus(command)
    }

    suspend fun compareAndUpdateBuiltInToolStatus(
        initialToolStatuses: List<LanguageModelTool>,
        chatModeKind: String? = null,
        customChatModeId: String? = null,
        workspaceFolders: List<WorkspaceFolder>? = null
    ) {
        val promise = synchronized(this) {
            // Tools missing from the snapshot are skipped. Example: the snapshot has A enabled and
            // B disabled, and the current list has A disabled, B enabled and C enabled. This
            // yields ENABLED for B and DISABLED for A, and nothing for C.
            val toolsToRegister = builtInTools.filter { currentTool ->
                val initialTool = initialToolStatuses.find { it.name == currentTool.name }
                initialTool != null && !initialTool.isEnabled && currentTool.isEnabled
            }
            val toolsToUnregister = builtInTools.filter { currentTool ->
                val initialTool = initialToolStatuses.find { it.name == currentTool.name }
                initialTool != null && initialTool.isEnabled && !currentTool.isEnabled
            }
            val toolStatusUpdates = toolsToRegister.map {
                ToolStatusUpdate(it.name, ToolStatus.ENABLED)
            } + toolsToUnregister.map {
                ToolStatusUpdate(it.name, ToolStatus.DISABLED)
            }

            // No command is sent when nothing changed, which leaves promise null.
            val promise = toolStatusUpdates
                .takeIf { it.isNotEmpty() }
                ?.let { updateToolsStatusInCLS(toolStatusUpdates, chatModeKind, customChatModeId, workspaceFolders) }

            // Statuses are saved only when no custom chat mode id is given.
            if (customChatModeId == null) {
                storeService.setBuiltInTools(builtInTools)
            }
            promise
        }
        // The promise is awaited after the lock is released, since a suspension point cannot sit
        // inside a synchronized block.
        promise?.await()
    }

    companion object {
        @Volatile
        private var instance: ConversationToolService? = null

        /**
         * Double-checked locking on the volatile field ensures only one instance is created across
         * threads.
         */
        fun getInstance(): ConversationToolService = instance ?: synchronized(this) {
            instance ?: ConversationToolService().also { instance = it }
        }

        @Volatile
        private var toolListener: CopilotAgentConversationToolListener? = null

        /**
         * Double-checked locking ensures start() is called once, on the thread that creates the
         * listener.
         */
        fun getToolInvocationListener(): CopilotAgentConversationToolListener {
            if (toolListener == null) {
                synchronized(this) {
                    if (toolListener == null) {
                        toolListener = CopilotAgentConversationToolListener().also { it.start() }
                    }
                }
            }
            return toolListener!!
        }
    }
}
