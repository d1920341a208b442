/*
 * Bridges tool-invocation requests from the conversation client to the tool registry. start hands
 * handleMessage to the client as its callback. Each request is then looked up in the registry, and
 * the outcome is wrapped in a ToolInvocationResult: found, missing or failed. The error slot of
 * that result is null only when a tool produced a response.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.RpcError
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTextPart
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import kotlin.coroutines.cancellation.CancellationException

class CopilotAgentConversationToolListener(
    private val log: Logger = GitHubLogger(CopilotAgentConversationToolListener::class.java),
    private val client: ConversationToolClient = ConversationToolClient(),
    override val toolRegistry: ToolRegistry = ToolRegistryProvider.getInstance(),
) : ConversationToolInvocationListener {
    /**
     * Set only after registering, and nothing in this class clears it, so repeated start calls do
     * not register the callback again.
     */
    private var isListening: Boolean = false

    override fun start() {
        if (!isListening) {
            client.registerToolInvocationListener(this::handleMessage)
            isListening = true
        }
    }

    /**
     * Never throws except on cancellation: every other outcome, including a failure, comes back
     * as a result carrying a text part the model can read.
     */
    suspend fun handleMessage(request: ToolInvocationRequest): ToolInvocationResult {
        try {
            // A null response means no registered tool matched the request; an exception thrown by
            // the tool goes to the Throwable branch below.
            val response = toolRegistry.handleToolInvocation(request)
            if (response != null) {
                return ToolInvocationResult(response, null)
            }
            log.info("Could not find tool: ${request.name}")
            // The model gets a readable text part while the error slot carries 404; for example,
            // request name "foo" yields "Tool not found: foo" in both.
            return ToolInvocationResult(
                LanguageModelToolResult(listOf(LanguageModelTextPart("Tool not found: ${request.name}"))),
                RpcError(404, "Tool not found: ${request.name}")
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being caught by the
            // Throwable branch and reported as a 500.
            throw e
        } catch (e: Throwable) {
            log.error("Error handling tool invocation", e)
            // A null exception message shows as "null" in the text part but as "unknown error" in
            // the RpcError.
            return ToolInvocationResult(
                LanguageModelToolResult(listOf(LanguageModelTextPart("Error executing tool: ${e.message}"))),
                RpcError(500, e.message ?: "unknown error")
            )
        }
    }
}
