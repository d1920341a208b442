package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.github.cyvotia.platform.utils.observability.GitHubLogger

/**
 * Registry for managing tools in Copilot Chat
 */
class ToolRegistryImpl(tools: List<Tool> = emptyList()) : ToolRegistry {

    /**
     * Keyed by definition name; the first registration for a name is kept.
     */
    private val tools: MutableMap<String, Pair<LanguageModelTool, suspend (ToolInvocationRequest) -> LanguageModelToolResult?>> = mutableMapOf()
    internal val log = GitHubLogger(ToolRegistryImpl::class.java)
    private var initialized = false

    /**
     * Seeded from the constructor list; for duplicate names the last one wins.
     */
    private val toolImplementations: MutableMap<String, Tool> = tools
        .associateBy { it.name }
        .toMutableMap()
    
    fun registerTool(registration: LanguageModelToolRegistration) = registerTool(registration.toolDefinition, registration::handleInvocation)

    /**
     * Register a single tool with the registry
     * @param tool The language model tool to register
     * @param handler The handler function that will be called when the tool is invoked
     */
    private fun registerTool(tool: LanguageModelTool, handler: suspend (ToolInvocationRequest) -> LanguageModelToolResult?) {
        // Re-registering a name is ignored, unlike registerToolImplementation, which replaces.
        if(tools.containsKey(tool.name)) {
            log.info("Tool ${tool.name} already registered, skipping")
            return
        }
        tools[tool.name] = Pair(tool, handler)
        log.info("Registered tool: ${tool.name}")
    }
    
    /**
     * Register a tool implementation
     */
    fun registerToolImplementation(tool: Tool) {
        // Replaces any existing implementation with the same name.
        toolImplementations[tool.name] = tool
    }

    /**
     * Gets all registered tool definitions
     */
    fun getRegisteredTools(): List<LanguageModelTool> {
        return tools.values.map { it.first }
    }


    /**
     * Gets the IDs of all registered tools and tool implementations
     */
    override fun getToolIds(): List<String> {
        // A name present in both maps is listed once.
        return (tools.keys + toolImplementations.keys).distinct()
    }

    /**
     * Gets a tool implementation by name
     */
    override fun getTool(toolName: String): Tool? {
        // Returns only implementations; a name with just a registered handler gives null.
        return toolImplementations[toolName]
    }

    /**
     * Handle a tool invocation using the appropriate handler
     */
    override suspend fun handleToolInvocation(request: ToolInvocationRequest): LanguageModelToolResult? {
        val name = request.name
        val input = request.input
        // An implementation takes precedence over a handler of the same name and receives only the
        // input, not the request ids.
        val toolImpl = toolImplementations[name]
        if (toolImpl != null) {
            return toolImpl.invoke(input)
        }

        // Fall back to registered handlers
        val toolAndHandler = tools[name]
        if (toolAndHandler != null) {
            val (_, handler) = toolAndHandler
            return handler(request)
        }

        // Reached only when the name is in neither map.
        return null
    }

    fun isInitialized(): Boolean = initialized

    fun setInitialized() {
        initialized = true
    }
}
