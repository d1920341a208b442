/*
 * Answers MCP elicitation requests by handing each one to the application-level ElicitationManager
 * service and returning the promise it produces. Only a failure thrown synchronously, while
 * getting the service or starting the acquisition, is caught here. Such a failure becomes an
 * already resolved "cancel" response with no content, so the agent still gets an answer. Errors
 * that later reject the manager's promise pass through unchanged.
 */
package com.github.cyvotia.mcp.agent.lsp

import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.components.service
import com.intellij.util.application
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * JSON-RPC request listener for MCP elicitation requests from the agent.
 */
class LspElicitationRequestListener(
    private val log: Logger = GitHubLogger(LspElicitationRequestListener::class.java)
) : JsonRpcRequestListener<MCPElicitationRequest, MCPElicitationResponse> {

    /**
     * The service is looked up on each access rather than stored, so a lookup failure is thrown
     * inside handleMessage's try block.
     */
    private val elicitationManager
        get() = application.service<ElicitationManager>()

    override fun getRequestType(): Class<MCPElicitationRequest> =
        MCPElicitationRequest::class.java

    override fun getResponseType(): Class<MCPElicitationResponse> =
        MCPElicitationResponse::class.java

    override fun handleMessage(request: MCPElicitationRequest): Promise<MCPElicitationResponse> {
        log.debug("received mcpElicitation: ${request.identifier}")

        return try {
            // Delegate to ElicitationManager
            elicitationManager.acquireElicitationAsync(request)
        } catch (ex: Throwable) {
            log.warn("Failed to handle elicitation request for ${request.identifier}", ex)
            // Return cancel response if there's an exception
            AsyncPromise<MCPElicitationResponse>().apply {
                setResult(
                    MCPElicitationResponse(
                    action = "cancel",
                    content = null
                ))
            }
        }
    }
}
