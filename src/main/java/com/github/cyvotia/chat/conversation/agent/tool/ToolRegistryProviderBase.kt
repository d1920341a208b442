package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool

open class ToolRegistryProviderBase {
    private var instance: ToolRegistry? = null

    fun getInstance(): ToolRegistry {
        // The first call creates the single ToolRegistryImpl under the lock. Later calls return it
        // without taking the lock.
        return instance ?: synchronized(this) {
            instance ?: ToolRegistryImpl().also { instance = it }
        }
    }
    /**
     * Subclasses override this to add tools. They are registered after the five built-in tools and
     * before the server call.
     */
    protected open val additionalTools: List<LanguageModelToolRegistration> = ArrayList()

    fun initialize() {
        (getInstance() as? ToolRegistryImpl)?.let { registry ->
            if (registry.isInitialized()) {
                // Repeat calls do nothing once the registry is marked initialized. Tools are never
                // registered twice; only a restarted server gets them again (afterAgentRestart).
                return
            }

            // Register tools with local implementation
            registry.registerTool(RunInTerminalTool)
            registry.registerTool(GetTerminalOutputTool)
            registry.registerTool(EditFileTool)
            registry.registerTool(CreateFileTool)
            registry.registerTool(GetErrorsTool)

            // Register any additional tools
            additionalTools.forEach { tool ->
                registry.registerTool(tool)
            }
            // The registry is marked initialized before the server call. A failed server
            // registration is not retried by a later initialize().
            registry.setInitialized()
            registerWithServer(registry)
        }
    }

    /**
     * Sends the registered tools, and the statuses kept for them, to a restarted server. Nothing
     * is sent before initialize().
     */
    fun afterAgentRestart() {
        (getInstance() as? ToolRegistryImpl)?.takeIf { it.isInitialized() }?.let { registerWithServer(it) }
    }

    private fun registerWithServer(registry: ToolRegistryImpl) {
        // Register tools with server and update statuses from server response
        val toolService: ConversationToolService = ConversationToolService.getInstance()
        toolService.registerTools(registry.getRegisteredTools())
            .onSuccess { serverTools: Array<LanguageModelTool>? ->
                serverTools?.let { tools ->
                    // Default each server tool's status to "enabled" if no status is provided
                    val toolsWithStatus = tools.map { tool ->
                        tool.copy(status = tool.status ?: "enabled")
                    }
                    
                    // Update built-in tools in the service
                    toolService.updateBuiltInTools(toolsWithStatus)
                }
            }.onError { error: Throwable? ->
                (getInstance() as? ToolRegistryImpl)?.log?.error("Failed to register tools with server", error!!)
            }
    }
}
