/*
 * Declares a single hook for registering a suspending handler that turns each tool invocation
 * request into a result.
 */
package com.github.cyvotia.chat.conversation.agent.tool

interface ConversationToolClient {
    fun registerToolInvocationListener(
        listener: suspend (ToolInvocationRequest) -> ToolInvocationResult
    )
}
