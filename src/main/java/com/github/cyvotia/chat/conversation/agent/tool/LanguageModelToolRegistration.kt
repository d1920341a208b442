/*
 * Contract for agent tools: a definition giving name, description and input schema, plus a suspend
 * handler turning an invocation into a nullable result.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult

/**
 * Interface for language model tool registration
 */
interface LanguageModelToolRegistration {
    val toolDefinition: LanguageModelTool

    suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult?
}
