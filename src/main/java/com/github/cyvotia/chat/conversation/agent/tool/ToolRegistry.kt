package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult

/**
 * Lookup and dispatch by tool name; handleToolInvocation may return null.
 */
interface ToolRegistry {
    /**
     * Gets the registered tool IDs
     */
    fun getToolIds(): List<String>

    /**
     * Handles a tool invocation
     */
    suspend fun handleToolInvocation(request: ToolInvocationRequest): LanguageModelToolResult?
    
    /**
     * Gets a tool implementation by name
     */
    fun getTool(toolId: String): Tool?
}
